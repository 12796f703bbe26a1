package unnamed;

import java.util.Collections;
import java.util.List;

/** Stands in for Kotlin's listOf of one element. */
public final class ListUtils {
   private ListUtils() {
   }

   public static <T> List<T> listOf(T element) {
      return Collections.singletonList(element);
   }
}
