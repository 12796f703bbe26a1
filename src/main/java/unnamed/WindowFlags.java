/*
 * Holds the full-screen switch and, on apply, writes the matching system UI flags to the decor
 * view; enabled must be set before apply for the change to show.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * Full screen for the activity's window: the system bars hidden while enabled.
 */
public final class WindowFlags {
   public final Activity activity;
   public boolean enabled;

   public WindowFlags(Activity activity) {
      this.activity = activity;
   }

   public void apply() {
      // IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing the hidden flags.
      int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      // Off writes SYSTEM_UI_FLAG_VISIBLE, which is zero and so clears every flag, as ChannelsTest
      // checks.
      this.activity.getWindow().getDecorView().setSystemUiVisibility(this.enabled ? hidden : View.SYSTEM_UI_FLAG_VISIBLE);
   }
}
