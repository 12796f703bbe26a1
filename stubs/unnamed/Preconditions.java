package unnamed;

/** Stands in for Kotlin's require: a failed requirement throws IllegalArgumentException. */
public final class Preconditions {
   private Preconditions() {
   }

   public static void fail(String message) {
      throw new IllegalArgumentException(message);
   }
}
