/*
 * Every instance compares the two Files' names with String.CASE_INSENSITIVE_ORDER, so alpha sorts
 * before Beta even though B precedes a in plain String order.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * Kind 0 orders folders by name, ignoring case.
 */
public final class FolderComparator implements Comparator {
   public final int kind;

   public FolderComparator(int kind) {
      this.kind = kind;
   }

   @Override
   public final int compare(Object first, Object second) {
      return String.CASE_INSENSITIVE_ORDER.compare(((File) first).getName(), ((File) second).getName());
   }
}
