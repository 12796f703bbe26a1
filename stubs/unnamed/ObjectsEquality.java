package unnamed;

import java.util.Objects;

/** Stands in for Kotlin's null-safe equality (Intrinsics.areEqual). */
public final class ObjectsEquality {
   private ObjectsEquality() {
   }

   public static boolean areEqual(Object first, Object second) {
      return Objects.equals(first, second);
   }

   public static boolean equals(Object first, Object second) {
      return Objects.equals(first, second);
   }
}
