/*
 * Wraps a public list bound to an owner; iteration reads that list directly, so edits to items
 * show in later iterations.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class ObservableList implements Iterable {
   public final ArrayList items = new ArrayList();
   public final ListOwner owner;

   public ObservableList(ListOwner owner) {
      this.owner = owner;
   }

   @Override
   public final Iterator iterator() {
      return this.items.iterator();
   }
}
