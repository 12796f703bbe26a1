/*
 * Exercises each channel MainActivity registers, end to end. Every test starts a fresh activity
 * through EngineHost.start, sends calls with EngineHost.call and compares the answers with
 * assertEquals. A null answer means success without a value, and a Failure record compares by code
 * and message. Where an answer alone can't show the effect, the tests look into the window,
 * PackageManager, the clipboard, or the handlers held by messenger.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import dev.bilisail.bilisail.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
   MainActivity activity;

   @Before
   public void setUp() throws Exception {
      // A fresh volume, fresh providers and a fresh activity per test, so state such as the chosen
      // icon never carries over between tests.
      this.activity = EngineHost.start();
   }

   Object call(String channel, String method, Object arguments) throws InterruptedException {
      // Adds the dev.bilisail/ prefix, matching MainActivity.CHANNEL_PREFIX.
      return EngineHost.call(this.activity, "dev.bilisail/" + channel, method, arguments);
   }

   static EngineHost.Failure failure(String code, String message) {
      return new EngineHost.Failure(code, message);
   }

   @Test
   public void setIconSwitchesTheLauncherAlias() throws Exception {
      // With no change made, getIcon reports bilisail.
      assertEquals("bilisail", call("app_icon", "getIcon", null));
      assertEquals(null, call("app_icon", "setIcon", Map.of("icon", "bilibili")));
      assertEquals("bilibili", call("app_icon", "getIcon", null));
      PackageManager packageManager = this.activity.getPackageManager();
      // Reaches the IconChanger through the registered channel's handler, to ask PackageManager
      // about the alias directly.
      IconChanger changer = (IconChanger) ((PlatformChannelHandler) this.activity.messenger.channels.get("dev.bilisail/app_icon").handler).payload;
      // The alias of the icon not chosen must end up disabled.
      assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(changer.aliases.get("bilisail")));
   }

   @Test
   public void anUnknownIconIsRefusedAndAFailedChangeRollsBack() throws Exception {
      call("app_icon", "setIcon", Map.of("icon", "bilibili"));
      // Both an unknown name and a missing icon key are refused with the same error.
      assertEquals(failure("invalid_icon", "Unknown application icon."), call("app_icon", "setIcon", Map.of("icon", "other")));
      assertEquals(failure("invalid_icon", "Unknown application icon."), call("app_icon", "setIcon", Map.of()));
      IconChanger changer = (IconChanger) ((PlatformChannelHandler) this.activity.messenger.channels.get("dev.bilisail/app_icon").handler).payload;
      ((Map) changer.aliases).put("broken", "not a component");
      // The raw put above slips a String in among the ComponentNames, so the switch fails partway
      // through its loop; the call must report icon_change_failed, and getIcon must still say
      // bilibili.
      assertEquals(failure("icon_change_failed", "Cannot change the launcher icon."), call("app_icon", "setIcon", Map.of("icon", "broken")));
      assertEquals("bilibili", call("app_icon", "getIcon", null));
   }

   @Test
   public void brightnessFollowsTheLatestOwnerAndItsReset() throws Exception {
      // Before any set, get gives 128 out of 255, about 0.502.
      assertEquals(128 / 255.0, (Double) call("brightness", "get", null), 1e-6);
      assertEquals(null, call("brightness", "set", Map.of("owner", 2, "value", 0.5)));
      assertEquals(0.5, call("brightness", "get", null));
      // Owner 1 sets after owner 2, yet get stays at owner 2's 0.5, and resetting owner 1 changes
      // nothing.
      assertEquals(null, call("brightness", "set", Map.of("owner", 1, "value", 0.9)));
      assertEquals(0.5, call("brightness", "get", null));
      assertEquals(null, call("brightness", "reset", Map.of("owner", 1)));
      assertEquals(0.5, call("brightness", "get", null));
      // Resetting owner 2 puts back the window's original setting, -1 for no override.
      assertEquals(null, call("brightness", "reset", Map.of("owner", 2)));
      assertEquals(-1f, this.activity.getWindow().getAttributes().screenBrightness, 0f);
   }

   @Test
   public void brightnessNeedsAnOwnerAndAValueInRange() throws Exception {
      EngineHost.Failure invalid = failure("invalid_argument", "Invalid brightness command");
      assertEquals(invalid, call("brightness", "set", Map.of("value", 0.5)));
      // 0.005 and 1.5 fall outside the accepted range; a set without an owner or without a value
      // fails the same way.
      assertEquals(invalid, call("brightness", "set", Map.of("owner", 1, "value", 0.005)));
      assertEquals(invalid, call("brightness", "set", Map.of("owner", 1, "value", 1.5)));
      assertEquals(invalid, call("brightness", "set", Map.of("owner", 1)));
      // An unknown method name answers NOT_IMPLEMENTED, not a Failure.
      assertEquals(EngineHost.NOT_IMPLEMENTED, call("brightness", "dim", null));
   }

   @Test
   public void setFullScreenHidesAndShowsTheSystemBars() throws Exception {
      View decor = this.activity.getWindow().getDecorView();
      assertEquals(null, call("fullscreen", "setFullScreen", true));
      // Only the navigation bit is checked here, though full screen sets other bits too.
      assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
      assertEquals(null, call("fullscreen", "setFullScreen", false));
      assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
      // A string argument is refused, since the flag must be a boolean.
      assertEquals(failure("invalid_argument", "Expected fullscreen flag"), call("fullscreen", "setFullScreen", "yes"));
      assertEquals(EngineHost.NOT_IMPLEMENTED, call("fullscreen", "toggle", null));
   }

   @Test
   public void audioDeviceChangesReachTheDartSide() {
      List<String> received = new ArrayList<>();
      // Records channel, method and the size of the list in the first argument, which must be an
      // Object array.
      this.activity.messenger.toDart = (channel, call) -> received.add(channel + " " + call.method + " " + ((List) ((Object[]) call.arguments)[0]).size());
      AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
      // true notifies callbacks; idling then delivers the added call through the activity's
      // main-looper handler.
      shadowOf(this.activity.getSystemService(AudioManager.class)).addOutputDevice(headset, true);
      shadowOf(Looper.getMainLooper()).idle();
      // Removal is reported by calling the listener directly with two devices, one of which was
      // never added, and both are counted.
      this.activity.audioDevices.onAudioDevicesRemoved(new AudioDeviceInfo[]{headset, AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()});
      assertEquals(List.of("dev.bilisail/audio_devices onAudioDevicesAdded 1", "dev.bilisail/audio_devices onAudioDevicesRemoved 2"), received);
      // The built device carries Robolectric's defaults as asserted: id 0, product name
      // robolectric, and neither source nor sink.
      assertEquals(Map.of("id", 0, "type", AudioDeviceInfo.TYPE_WIRED_HEADSET, "productName", "robolectric", "isSource", false, "isSink", false), CloseHelper.describe(headset));
   }

   @Test
   public void clipboardImageHoldsACopyOfTheImage() throws Exception {
      File image = new File(this.activity.getFilesDir(), "cover.png");
      Files.writeString(image.toPath(), "image bytes");
      // call waits while the copy finishes on CopyTask's executor; a null answer means success.
      assertEquals(null, call("clipboard_image", "copy", Map.of("path", image.getPath())));
      // The clip holds a content URI, not the file path, and reading it gives back the bytes
      // written above.
      Uri uri = this.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri();
      assertEquals("content", uri.getScheme());
      assertEquals("image bytes", new String(this.activity.getContentResolver().openInputStream(uri).readAllBytes()));
   }

   @Test
   public void aFailedClipboardCopyLeavesNoFileBehind() throws Exception {
      // A missing source file fails before anything is queued.
      assertEquals(failure("copy_failed", "Could not copy image"), call("clipboard_image", "copy", Map.of("path", "/missing.png")));
      // The temporary copy is deleted on failure, so the cache folder is empty.
      assertEquals(0, this.activity.getCacheDir().list().length);
      // Forcing running makes the next call busy without the path being looked at.
      this.activity.clipboard.running = true;
      assertEquals("busy", ((EngineHost.Failure) call("clipboard_image", "copy", Map.of("path", "/missing.png"))).code());
   }
}
