package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stands in for Kotlin's setOf: a set that keeps the order its elements were given in. */
public final class SetUtils {
   private SetUtils() {
   }

   @SafeVarargs
   public static <T> Set<T> setOf(T... elements) {
      // Always a mutable LinkedHashSet, unlike Kotlin.
      return new LinkedHashSet<>(Arrays.asList(elements));
   }
}
