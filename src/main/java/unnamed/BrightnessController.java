/*
 * Remembers which owner last set the window brightness and the brightness in force before the
 * first setting; restoreBrightness writes that saved value back and forgets both.
 */
package unnamed;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window brightness shared by several owners: the latest owner's setting wins, and the brightness
 * from before the first setting is kept for restoreBrightness.
 */
public final class BrightnessController {
   public final Activity activity;
   /**
    * Starts at Long.MIN_VALUE, so every owner number compares at or above it.
    */
   public long floorOwner = Long.MIN_VALUE;
   public Long currentOwner;
   public Float originalBrightness;

   public BrightnessController(Activity activity) {
      this.activity = activity;
   }

   public void restoreBrightness() {
      // With nothing saved, the window is left untouched but the owner is still cleared;
      // ChannelsTest sees -1, the window's no-override value, after the last reset.
      if (this.originalBrightness != null) {
         WindowManager.LayoutParams attributes = this.activity.getWindow().getAttributes();
         attributes.screenBrightness = this.originalBrightness;
         this.activity.getWindow().setAttributes(attributes);
      }
      this.originalBrightness = null;
      this.currentOwner = null;
   }
}
