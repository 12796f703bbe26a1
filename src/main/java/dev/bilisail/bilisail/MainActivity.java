/*
 * Builds each native handler in onCreate and binds it to a channel on messenger named
 * CHANNEL_PREFIX plus a short name; the audio device listener gets a channel of its own. The
 * storage, clipboard and audio objects stay in public fields, so tests and onDestroy can reach
 * them. The storage handler's pending access request is answered here, after either the permission
 * dialog or a settings-screen result. onDestroy unregisters the audio callback, stops both
 * executors and closes every open lease.
 */
package dev.bilisail.bilisail;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import unnamed.AudioDeviceListener;
import unnamed.BrightnessController;
import unnamed.ChannelMessenger;
import unnamed.ChannelWrapper;
import unnamed.CopyTask;
import unnamed.DownloadStorageHandler;
import unnamed.EventSink;
import unnamed.IconChanger;
import unnamed.PlatformChannelHandler;
import unnamed.WindowFlags;

/**
 * The app's one activity. The engine that draws its screens is not rebuilt: messenger is where the
 * Dart side's calls arrive, and each channel is registered on it here.
 */
public class MainActivity extends Activity {
   public static final String CHANNEL_PREFIX = "dev.bilisail/";

   /**
    * Created with the instance, so it already exists when onCreate registers channels on it.
    */
   public final ChannelMessenger messenger = new ChannelMessenger();
   public DownloadStorageHandler storage;
   public CopyTask clipboard;
   public AudioDeviceListener audioDevices;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.storage = new DownloadStorageHandler(this, this.messenger);
      register("app_icon", new PlatformChannelHandler(0, new IconChanger(this)));
      register("brightness", new PlatformChannelHandler(3, new BrightnessController(this)));
      register("fullscreen", new PlatformChannelHandler(6, new WindowFlags(this)));
      this.clipboard = new CopyTask(this);
      register("clipboard_image", new PlatformChannelHandler(2, this.clipboard));
      this.audioDevices = new AudioDeviceListener(new ChannelWrapper(this.messenger, CHANNEL_PREFIX + "audio_devices"));
      // The callback runs through a main-looper Handler, so device changes reach the listener on
      // the main thread; a Robolectric test sees them only after idling that looper.
      getSystemService(AudioManager.class).registerAudioDeviceCallback(this.audioDevices, new Handler(Looper.getMainLooper()));
   }

   private void register(String name, PlatformChannelHandler handler) {
      // Each name gets its own wrapper, and the handler answers every method called on that
      // channel.
      new ChannelWrapper(this.messenger, CHANNEL_PREFIX + name).setCallHandler(handler);
   }

   /** Answers the pending requestAccess call with whether storage access is now granted. */
   private void answerStorageRequest(int requestCode) {
      EventSink pending = this.storage.eventSink;
      // Only a result carrying the storage handler's request code answers, and only while a call
      // is waiting.
      if (requestCode == this.storage.requestCode && pending != null) {
         // Cleared before answering, so a second result with the same code can't answer the same
         // call twice.
         this.storage.eventSink = null;
         pending.success(this.storage.hasStoragePermission());
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      answerStorageRequest(requestCode);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      answerStorageRequest(requestCode);
   }

   @Override
   protected void onDestroy() {
      getSystemService(AudioManager.class).unregisterAudioDeviceCallback(this.audioDevices);
      // Set before the executor shuts down; shutdown still runs tasks already queued, and those
      // tasks can read the flag.
      this.clipboard.deleteOnly = true;
      this.clipboard.executor.shutdown();
      // Marked closed before the leases below are closed and the map is cleared.
      this.storage.closed.set(true);
      synchronized (this.storage.openLeases) {
         for (ParcelFileDescriptor lease : this.storage.openLeases.values()) {
            try {
               lease.close();
            } catch (IOException ignored) {
               // already closed
            }
         }
         // Every lease gets a close attempt, even one closed already, before the map is emptied.
         this.storage.openLeases.clear();
      }
      // Shut down last, after its leases are gone.
      this.storage.executor.shutdown();
      super.onDestroy();
   }
}
