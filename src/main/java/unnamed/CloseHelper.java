/*
 * Flattens an AudioDeviceInfo into a map of plain values that a channel can carry.
 */
package unnamed;

import android.media.AudioDeviceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CloseHelper {
   private CloseHelper() {
   }

   /**
    * One audio device as the Dart side reads it.
    */
   public static Map<String, Object> describe(AudioDeviceInfo device) {
      // Insertion order fixes the key order: id, type, productName, isSource, isSink.
      Map<String, Object> description = new LinkedHashMap<>();
      description.put("id", device.getId());
      description.put("type", device.getType());
      // The product name is a CharSequence; String.valueOf turns it into a String, and a null one
      // into the text null.
      description.put("productName", String.valueOf(device.getProductName()));
      description.put("isSource", device.isSource());
      description.put("isSink", device.isSink());
      return description;
   }
}
