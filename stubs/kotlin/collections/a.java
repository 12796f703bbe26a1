package kotlin.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Comparator;

/** Stands in for Kotlin's collection helpers under their short names: R is sortedWith, S toList. */
public final class a {
   private a() {
   }

   public static List R(Iterable items, Comparator comparator) {
      List sorted = S(items);
      sorted.sort(comparator);
      return sorted;
   }

   public static List S(Iterable items) {
      List copy = new ArrayList();
      items.forEach(copy::add);
      return copy;
   }
}
