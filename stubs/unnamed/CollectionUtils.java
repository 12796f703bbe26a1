package unnamed;

import java.util.Collection;

/** Stands in for Kotlin's collectionSizeOrDefault: a collection's size, else 10. */
public final class CollectionUtils {
   private CollectionUtils() {
   }

   public static int sizeOrDefault(Iterable iterable) {
      // Kotlin's collectionSizeOrDefault takes the default as an argument; here it is fixed at 10.
      return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
   }
}
