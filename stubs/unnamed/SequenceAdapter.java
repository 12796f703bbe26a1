package unnamed;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Stands in for Kotlin's asSequence adapters; the kind says what source is: 0 an array, 1 an
 * Iterable, 3 an Iterator (which can be walked once).
 */
public final class SequenceAdapter implements ElementSequence {
   public final int kind;
   public final Object source;

   public SequenceAdapter(int kind, Object source) {
      this.kind = kind;
      this.source = source;
   }

   @Override
   public Iterator iterator() {
      switch (this.kind) {
         case 0:
            return Arrays.asList((Object[]) this.source).iterator();
         case 1:
            return ((Iterable) this.source).iterator();
         default:
            // Repeats the spent iterator, unlike Kotlin, which throws when walked twice.
            return (Iterator) this.source;
      }
   }
}
