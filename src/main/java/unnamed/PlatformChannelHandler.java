/*
 * Handles several platform-channel roles in one class. callId picks the role that onMethodCall
 * plays: launcher icon switching, storage access and download tasks, delegation to a listener,
 * fullscreen toggling, or window brightness. The same class also serves as a key-event reply
 * handler, a view class matcher and an IME content committer, and each role casts payload to its
 * own type. The constructor's pair must match, since a payload of the wrong type for the role
 * fails with a ClassCastException when that role runs.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformChannelHandler implements MethodCallHandler, MessageReplyHandler, ViewMatcher {
   /**
    * Selects the onMethodCall role: 0 icon, 1 storage, 2 delegation, 6 fullscreen, and any other
    * value brightness.
    */
   public final int callId;
   /**
    * Role-specific state, cast on each use to the type that the running role expects.
    */
   public final Object payload;

   public PlatformChannelHandler(int callId, Object payload) {
      this.callId = callId;
      this.payload = payload;
   }

   @Override
   public void onReply(Object reply) {
      // For key-event replies the payload is another handler, and that handler's own payload is
      // the responder to notify.
      PlatformChannelHandler outer = (PlatformChannelHandler)this.payload;
      // A null reply or a JSON message that cannot be unpacked leaves handled false, so the
      // responder is still notified.
      boolean handled = false;
      if (reply != null) {
         try {
            handled = ((JSONObject)reply).getBoolean("handled");
         } catch (JSONException e) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
         }
      }

      ((KeyEventResponder)outer.payload).onResponse(handled);
   }

   @Override
   public boolean matchesAnyClass(View view) {
      // Returns true at the first class the view is an instance of; an empty array matches
      // nothing.
      Class[] classes = (Class[])this.payload;
      int count = classes.length;
      int index = 0;

      while(index < count) {
         Class candidate = classes[index];
         if (candidate.isInstance(view)) {
            return true;
         }
         ++index;
      }

      return false;
   }

   /**
    * Hands IME-supplied content to the target as a content info built for the running SDK. Returns
    * false when the read-permission request throws, and otherwise whether the commit call returned
    * null.
    */
   public boolean commitContent(ContentInfoWrapper content, int flags, Bundle extras) {
      InputConnectionTarget target = (InputConnectionTarget)this.payload;
      int sdk = Build.VERSION.SDK_INT;
      // Flag bit 1 asks for a read permission grant on the content URI before it is passed on.
      if (sdk >= Build.VERSION_CODES.N_MR1 && (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
         try {
            ((ContentInfoSource)content.source).requestPermission();
         } catch (Exception e) {
            Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
            return false;
         }

         Parcelable info = (Parcelable)((ContentInfoSource)content.source).unwrap();
         // The caller's extras are copied rather than modified, and a missing bundle becomes a new
         // one, before the unwrapped info is stored under the fixed key.
         if (extras == null) {
            extras = new Bundle();
         } else {
            extras = new Bundle(extras);
         }

         extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
      }

      ContentInfoSource source = (ContentInfoSource)content.source;
      // The content URI becomes the single item of a clip that carries the source's description.
      ClipData clip = new ClipData(source.getDescription(), new ClipData.Item(source.getContentUri()));
      ContentInfoBuilder builder;
      // From Android S the platform-backed wrapper is used, while older releases fill the legacy
      // builder's fields directly; both mark the source as the input method.
      if (sdk >= Build.VERSION_CODES.S) {
         builder = new ContentInfoWrapper(clip, ContentInfo.SOURCE_INPUT_METHOD);
      } else {
         LegacyContentInfoBuilder legacyBuilder = new LegacyContentInfoBuilder();
         builder = legacyBuilder;
         legacyBuilder.clip = clip;
         legacyBuilder.source = ContentInfo.SOURCE_INPUT_METHOD;
      }

      builder.setLinkUri(source.getLinkUri());
      builder.setExtras(extras);
      return ContentUtils.commit(target, builder.build()) == null;
   }

   @Override
   public void onMethodCall(CallArguments call, ReplyCallback result) {
      switch(this.callId) {
      case 0: {
         IconChanger changer = (IconChanger)this.payload;
         Context context = changer.activity;
         Map aliases = changer.aliases;
         String method = call.method;
         // getIcon reports the first key when its alias component is explicitly enabled, and the
         // other key in every other state, including the default one.
         if (ObjectsEquality.equals(method, "getIcon")) {
            String current;
            if (context.getPackageManager().getComponentEnabledSetting((ComponentName)MapUtils.get("bilibili", aliases)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
               current = "bilibili";
            } else {
               current = "bilisail";
            }

            result.success(current);
            return;
         }

         if (ObjectsEquality.equals(method, "setIcon")) {
            String icon = (String)call.argument("icon");
            // A missing icon argument, or one with no alias entry, is rejected before anything
            // changes.
            if (icon == null || !aliases.containsKey(icon)) {
               result.error("invalid_icon", "Unknown application icon.", null);
               return;
            }

            // The active icon is read before the change so that a failed switch can be undone.
            String previous;
            if (context.getPackageManager().getComponentEnabledSetting((ComponentName)MapUtils.get("bilibili", aliases)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
               previous = "bilibili";
            } else {
               previous = "bilisail";
            }

            try {
               changer.setLauncherIcon(icon);
               result.success(null);
               return;
            } catch (RuntimeException e) {
               // Roll back to the icon that was active before the change.
               try {
                  changer.setLauncherIcon(previous);
               } catch (RuntimeException ignored) {
               }

               // A rollback that also fails is swallowed, so the caller still gets a single
               // icon_change_failed error.
               result.error("icon_change_failed", "Cannot change the launcher icon.", null);
               return;
            }
         }

         ((EventSink)result).notImplemented();
         return;
      }
      case 1: {
         DownloadStorageHandler handler = (DownloadStorageHandler)this.payload;
         ConcurrentHashMap activeTasks = handler.activeTasks;
         SharedPreferences prefs = handler.prefs;
         // Once the handler's closed flag is set, every method is refused with a storage error.
         if (handler.closed.get()) {
            result.error("storage", "\u5b58\u50a8\u670d\u52a1\u5df2\u5173\u95ed", null);
            return;
         }

         String method = call.method;
         if (ObjectsEquality.equals(method, "hasDestination")) {
            String destination = prefs.getString("destination", null);
            // True only for a stored destination starting with file: while storage permission is
            // held; a missing preference gives false.
            Boolean hasDestination = destination != null && destination.startsWith("file:") && handler.hasStoragePermission();
            result.success(hasDestination);
            return;
         }

         if (ObjectsEquality.equals(method, "requestAccess")) {
            int requestCode = handler.requestCode;
            Activity activity = handler.activity;
            // Only one access request may be pending. Its reply is parked in eventSink, and a
            // second call in the meantime gets a busy error.
            if (handler.eventSink != null) {
               result.error("busy", "\u8bf7\u5148\u5b8c\u6210\u5b58\u50a8\u6388\u6743", null);
               return;
            }

            // Permission that is already granted is answered at once, without opening any screen.
            if (handler.hasStoragePermission()) {
               result.success(Boolean.TRUE);
               return;
            }

            handler.eventSink = (EventSink)result;

            try {
               // From Android R, all-files access is granted in a settings screen. The
               // package-specific screen is tried first, and the general list is used if no
               // activity handles it.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                  try {
                     Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                     activity.startActivityForResult(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", packageUri), requestCode);
                  } catch (ActivityNotFoundException e) {
                     activity.startActivityForResult(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"), requestCode);
                  }
               } else if (prefs.getBoolean("requested_storage", false) && !activity.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE") && !activity.shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE")) {
                  // Permission was denied permanently; send the user to the app settings instead.
                  Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                  activity.startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri), requestCode);
               } else {
                  // The flag is stored before asking, so a later call can tell a permanent denial,
                  // with no rationale for either permission, from a first request.
                  prefs.edit().putBoolean("requested_storage", true).apply();
                  activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
               }
            } catch (Exception e) {
               // If launching any screen throws, the parked reply gets a permission error and is
               // cleared, so later requests are not stuck as busy.
               EventSink pending = handler.eventSink;
               if (pending != null) {
                  pending.error("permission", "\u65e0\u6cd5\u6253\u5f00\u5b58\u50a8\u6388\u6743\u7a97\u53e3\uff0c\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u6587\u4ef6\u8bbf\u95ee", null);
               }

               handler.eventSink = null;
            }

            return;
         }

         if (ObjectsEquality.equals(method, "cancel")) {
            // cancel only sets the flag that publish registered for the same task id; an unknown
            // id still succeeds.
            AtomicBoolean cancelFlag = (AtomicBoolean)activeTasks.get(DownloadStorageHandler.buildTaskId(call));
            if (cancelFlag != null) {
               cancelFlag.set(true);
            }

            result.success(null);
            return;
         }

         // Every other method is handed to the handler's executor. Only publish gets a fresh
         // cancel flag, registered under its task id before the task is queued so that a cancel
         // can find it.
         AtomicBoolean cancelFlag = null;
         if (ObjectsEquality.equals(method, "publish")) {
            cancelFlag = new AtomicBoolean(false);
         }

         if (cancelFlag != null) {
            activeTasks.put(DownloadStorageHandler.buildTaskId(call), cancelFlag);
         }

         handler.executor.execute(new StorageTask(call, handler, cancelFlag, result, 0));
         return;
      }
      case 2: {
         // The call and its reply are delegated entirely to the listener.
         ChannelListener listener = (ChannelListener)this.payload;
         listener.handle(call, result);
         return;
      }
      case 6: {
         WindowFlags flags = (WindowFlags)this.payload;
         if (!ObjectsEquality.equals(call.method, "setFullScreen")) {
            ((EventSink)result).notImplemented();
            return;
         }

         Object arguments = call.arguments;
         // The arguments must be a Boolean themselves, not a map holding one; anything else is an
         // invalid_argument error.
         if (!(arguments instanceof Boolean)) {
            result.error("invalid_argument", "Expected fullscreen flag", null);
            return;
         }

         flags.enabled = (Boolean)arguments;
         flags.apply();
         result.success(null);
         return;
      }
      default: {
         // Any call id not matched above lands here and treats payload as the brightness
         // controller.
         BrightnessController controller = (BrightnessController)this.payload;
         Activity activity = controller.activity;
         String method = call.method;

         try {
            if (method != null) {
               // The hash codes pick the get, set and reset cases as in a string switch, and
               // equals confirms each match before acting.
               int hashCode = method.hashCode();
               // The value reported by get when the reading is above 1.0.
               float brightness = 1.0F;
               if (hashCode != 102230) {
                  if (hashCode == 113762 ? method.equals("set") : hashCode == 108404047 && method.equals("reset")) {
                     // owner and value arrive as any Number and are narrowed to long and float; a
                     // missing one stays null.
                     Number ownerNumber = (Number)call.argument("owner");
                     Long owner;
                     if (ownerNumber != null) {
                        owner = ownerNumber.longValue();
                     } else {
                        owner = null;
                     }

                     Number valueNumber = (Number)call.argument("value");
                     Float value;
                     if (valueNumber != null) {
                        value = valueNumber.floatValue();
                     } else {
                        value = null;
                     }

                     // "set" needs a finite value within [0.01, 1.0].
                     if (owner != null && (!method.equals("set") || value != null && Math.abs(value.floatValue()) <= Float.MAX_VALUE && !(value < 0.01F) && !(value > 1.0F))) {
                        // A set from an owner below floorOwner is ignored but still answered with
                        // success. For example, with floorOwner 5, owner 3 changes nothing, while
                        // owner 7 raises floorOwner to 7 and becomes current.
                        if (method.equals("set") && owner >= controller.floorOwner) {
                           controller.floorOwner = owner;
                           controller.currentOwner = owner;
                           // Only the first override records the window's brightness, so later
                           // sets keep the pre-override value that is held there.
                           if (controller.originalBrightness == null) {
                              controller.originalBrightness = activity.getWindow().getAttributes().screenBrightness;
                           }

                           WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                           if (value == null) {
                              throw new IllegalArgumentException("Required value was null.");
                           }

                           attributes.screenBrightness = value.floatValue();
                           activity.getWindow().setAttributes(attributes);
                        } else if (method.equals("reset")) {
                           // reset restores only when its owner is the current one; a reset from a
                           // stale owner is a silent success.
                           Long current = controller.currentOwner;
                           long ownerValue = owner;
                           if (current != null && current.longValue() == ownerValue) {
                              controller.restoreBrightness();
                           }
                        }

                        result.success(null);
                        return;
                     }

                     // A missing owner, or for set a missing, non-finite or out-of-range value,
                     // ends here.
                     result.error("invalid_argument", "Invalid brightness command", null);
                     return;
                  }
               } else if (method.equals("get")) {
                  float screenBrightness = activity.getWindow().getAttributes().screenBrightness;
                  // A negative window value means "use the system default", read as 0..255.
                  if (!(screenBrightness >= 0.0F)) {
                     screenBrightness = Settings.System.getInt(activity.getContentResolver(), "screen_brightness", 128) / 255.0F;
                  }

                  // The reading is clamped to 0..1: below 0 gives 0, and above 1 keeps the 1.0
                  // fallback. For example, a system setting of 128 gives about 0.502.
                  if (screenBrightness < 0.0F) {
                     brightness = 0.0F;
                  } else if (!(screenBrightness > 1.0F)) {
                     brightness = screenBrightness;
                  }

                  result.success((double)brightness);
                  return;
               }
            }

            ((EventSink)result).notImplemented();
         } catch (RuntimeException e) {
            // Any runtime failure in this role, including an argument of the wrong type, becomes a
            // single brightness_failed error.
            result.error("brightness_failed", "Unable to change window brightness", null);
         }

         return;
      }
      }
   }
}
