package unnamed;

import java.util.Collections;
import java.util.List;

/** Stands in for Kotlin's EmptyList. */
public final class EmptyElementList {
   public static final List INSTANCE = Collections.emptyList();

   private EmptyElementList() {
   }
}
