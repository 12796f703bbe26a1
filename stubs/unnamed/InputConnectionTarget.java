package unnamed;

import android.view.View;

/** Stands in for AndroidX's InputConnectionCompat listener: the view that committed content goes to. */
public final class InputConnectionTarget {
   public final View view;

   public InputConnectionTarget(View view) {
      this.view = view;
   }
}
