package unnamed;

import java.util.Iterator;

/** Stands in for Kotlin's Sequence.asIterable. */
public final class SequenceIterable implements Iterable {
   public final ElementSequence sequence;

   public SequenceIterable(ElementSequence sequence) {
      this.sequence = sequence;
   }

   @Override
   public Iterator iterator() {
      return this.sequence.iterator();
   }
}
