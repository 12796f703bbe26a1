package unnamed;

import java.util.Iterator;

/** Stands in for Kotlin's wrapping of a sequence that has no cheaper form of its own. */
public final class SequenceWrapper implements ElementSequence {
   public final ElementSequence sequence;

   public SequenceWrapper(ElementSequence sequence) {
      this.sequence = sequence;
   }

   @Override
   public Iterator iterator() {
      return this.sequence.iterator();
   }
}
