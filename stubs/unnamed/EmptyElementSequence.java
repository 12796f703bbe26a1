package unnamed;

import java.util.Collections;
import java.util.Iterator;

/** Stands in for Kotlin's EmptySequence. */
public final class EmptyElementSequence implements ElementSequence {
   public static final EmptyElementSequence INSTANCE = new EmptyElementSequence();

   private EmptyElementSequence() {
   }

   @Override
   public Iterator iterator() {
      return Collections.emptyIterator();
   }
}
