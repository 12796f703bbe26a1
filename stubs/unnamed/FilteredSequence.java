package unnamed;

import java.util.Iterator;
import java.util.function.Predicate;

/** Stands in for Kotlin's FilteringSequence: the elements of source that predicate accepts. */
public final class FilteredSequence implements ElementSequence {
   public final ElementSequence source;
   public final Predicate predicate;

   /**
    * Lacks Kotlin's sendWhen flag, so never inverts predicate.
    */
   public FilteredSequence(ElementSequence source, Predicate predicate) {
      this.source = source;
      this.predicate = predicate;
   }

   @Override
   public Iterator iterator() {
      return new SequenceIterator(this);
   }
}
