package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Stands in for the iterator of Kotlin's FilteringSequence: looks one accepted element ahead. */
public final class SequenceIterator implements Iterator {
   public final Iterator source;
   public final FilteredSequence sequence;
   private Object next;
   private boolean ready;

   public SequenceIterator(FilteredSequence sequence) {
      this.sequence = sequence;
      this.source = sequence.source.iterator();
   }

   @Override
   public boolean hasNext() {
      while (!this.ready && this.source.hasNext()) {
         Object candidate = this.source.next();
         // Accepts only where the predicate holds; Kotlin's iterator also keeps rejected ones for
         // filterNot.
         if (this.sequence.predicate.test(candidate)) {
            this.next = candidate;
            this.ready = true;
         }
      }
      return this.ready;
   }

   @Override
   public Object next() {
      if (!hasNext()) {
         throw new NoSuchElementException();
      }
      this.ready = false;
      return this.next;
   }
}
