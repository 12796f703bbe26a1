package unnamed;

import java.util.Iterator;

/** Stands in for Kotlin's Sequence: elements produced lazily by a fresh iterator. */
public interface ElementSequence {
   Iterator iterator();
}
