package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stands in for Kotlin's Sequence.toList. */
public final class SequenceUtils {
   private SequenceUtils() {
   }

   public static List toList(ElementSequence sequence) {
      // Mutable even when empty, unlike Kotlin's.
      ArrayList list = new ArrayList();
      for (Iterator iterator = sequence.iterator(); iterator.hasNext(); ) {
         list.add(iterator.next());
      }
      return list;
   }
}
