/*
 * Forwards audio device hot-plug callbacks to a channel. Each added or removed device is converted
 * with CloseHelper.describe, and the ordered list of descriptions is sent as the only argument of
 * a channel method named after the callback. An empty device array still produces a call, with an
 * empty list.
 */
package unnamed;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import java.util.ArrayList;

public final class AudioDeviceListener extends AudioDeviceCallback {
   public final ChannelWrapper channel;

   public AudioDeviceListener(ChannelWrapper channel) {
      this.channel = channel;
   }

   @Override
   public final void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
      ArrayList descriptions = new ArrayList(devices.length);
      int count = devices.length;

      for(int index = 0; index < count; ++index) {
         descriptions.add(CloseHelper.describe(devices[index]));
      }

      Object[] arguments = new Object[]{descriptions};
      this.channel.invokeMethod("onAudioDevicesAdded", arguments);
   }

   @Override
   public final void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
      ArrayList descriptions = new ArrayList(devices.length);
      int count = devices.length;

      for(int index = 0; index < count; ++index) {
         descriptions.add(CloseHelper.describe(devices[index]));
      }

      Object[] arguments = new Object[]{descriptions};
      this.channel.invokeMethod("onAudioDevicesRemoved", arguments);
   }
}
