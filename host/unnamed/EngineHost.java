/*
 * Drives MainActivity from a script under Robolectric. start builds the storage volume, the
 * providers and the activity. send and await carry one call and collect its answer. decode turns
 * parsed JSON into the maps and lists the handlers read, and run passes each script line through
 * placeholder substitution to one of three actions. Answers land in a plain list that the
 * callbacks fill and await polls while idling the main looper, so a handler that answers later
 * from a background executor is still caught. ChannelsTest uses the same static helpers, calling
 * start before anything else.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import dev.bilisail.bilisail.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the part of the Flutter engine's Dart side, which is not rebuilt: starts MainActivity under
 * Robolectric as a device would, sends the method calls of a calls file through its messenger and
 * prints every answer and every call that the app makes on the Dart side.
 *
 * <pre>mvn -q test -Dtest=EngineHost -Dcalls=host/sample.calls</pre>
 *
 * A line of the calls file is one of:
 * <ul>
 * <li>{@code CHANNEL METHOD [JSON]}: a method call; JSON objects arrive as maps, arrays as lists;</li>
 * <li>{@code copy FILE TARGET}: copies a file of the user's disk to TARGET, as the Dart side
 * stages a download;</li>
 * <li>{@code audio add|remove TYPE}: an audio output device of that AudioDeviceInfo type is
 * plugged in or out.</li>
 * </ul>
 * In JSON and targets, ${flutter}, ${cache} and ${storage} name the app's flutter and cache
 * directories and the storage volume, and ${tree} a document tree granted to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineHost {
   public static final String STORAGE = "dev.bilisail/download_storage";
   /**
    * Authority under which start registers FolderDocumentsProvider; tree builds its URI on it, so
    * the two must agree.
    */
   public static final String DOCUMENTS = "host.documents";
   /**
    * Put in the answer list by notImplemented; tests compare answers against it with equals, as
    * for an unknown brightness method.
    */
   public static final String NOT_IMPLEMENTED = "not implemented";
   /**
    * Returned by await when nothing arrived in time, so it can't be confused with a null success.
    */
   public static final String NO_ANSWER = "no answer";
   /**
    * App-op name whose mode setAllFilesAccess sets on the shadow AppOpsManager.
    */
   private static final String ALL_FILES_ACCESS = "android:manage_external_storage";

   /** An error answer. */
   public record Failure(String code, String message) {
      /**
       * Record equals still compares code and message, so tests can assertEquals against a new
       * Failure; this text is what show prints.
       */
      @Override
      public String toString() {
         return "error " + this.code + ": " + this.message;
      }
   }

   /** Starts MainActivity with a storage volume, the host's storage providers, and a granted tree. */
   public static MainActivity start() throws Exception {
      // A fresh temporary folder becomes the external storage volume on each start, so every run
      // begins with an empty volume; ${storage} later reads it back through Environment.
      Path volume = ShadowEnvironment.addExternalDir(Files.createTempDirectory("storage-volume").toString()).toPath();
      ShadowEnvironment.setExternalStorageDirectory(volume);
      // Providers are registered before the activity is built, so anything onCreate resolves
      // through MediaStore or DOCUMENTS already finds them.
      Robolectric.setupContentProvider(FolderMediaStore.class, MediaStore.AUTHORITY);
      Robolectric.setupContentProvider(FolderDocumentsProvider.class, DOCUMENTS);
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      // The Documents folder is made only after setup; tree names it as the granted tree's
      // document id.
      Files.createDirectories(volume.resolve("Documents"));
      // Records a persistable read and write grant for tree, as a device does after the user picks
      // that folder in the system picker.
      activity.getContentResolver().takePersistableUriPermission(tree(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      return activity;
   }

   /** The document tree that start grants: the volume's Documents folder. */
   public static Uri tree() {
      return DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "Documents");
   }

   /** Grants or takes back all-files access, as the user does on the system's settings screen. */
   public static void setAllFilesAccess(Activity activity, boolean granted) {
      // false maps to MODE_IGNORED, not MODE_ERRORED; the mode is keyed by this app's uid and
      // package name.
      shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(ALL_FILES_ACCESS, activity.getApplicationInfo().uid, activity.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
   }

   /** Sends a call; the list gets the answer: the value, a Failure, or NOT_IMPLEMENTED. */
   public static List<Object> send(MainActivity activity, String channel, String method, Object arguments) {
      // Filled by whichever callback the handler calls and empty until then, which is how await
      // tells an answer from none; a null success still adds an element, so await returns null
      // rather than NO_ANSWER.
      List<Object> answer = new ArrayList<>();
      // The handler may answer inside this call or later from another thread; send returns at once
      // either way.
      activity.messenger.send(channel, new CallArguments(method, arguments), new EventSink() {
         @Override
         public void success(Object result) {
            answer.add(result);
         }

         @Override
         public void error(String code, String message, Object details) {
            answer.add(new Failure(code, message));
         }

         @Override
         public void notImplemented() {
            answer.add(NOT_IMPLEMENTED);
         }
      });
      return answer;
   }

   /** Sends a call and runs the main looper until it is answered, or NO_ANSWER after ten seconds. */
   public static Object call(MainActivity activity, String channel, String method, Object arguments) throws InterruptedException {
      List<Object> answer = send(activity, channel, method, arguments);
      return await(answer);
   }

   public static Object await(List<Object> answer) throws InterruptedException {
      // Polls for up to 10000 ms of wall-clock time: each pass idles the main looper so posted
      // replies run, then sleeps 5 ms to give background executors, such as CopyTask's, time to
      // post.
      for (long end = System.currentTimeMillis() + 10000; answer.isEmpty() && System.currentTimeMillis() < end; ) {
         shadowOf(Looper.getMainLooper()).idle();
         if (answer.isEmpty()) {
            Thread.sleep(5);
         }
      }
      // Only the first answer counts; any later element is never read.
      return answer.isEmpty() ? NO_ANSWER : answer.get(0);
   }

   /** What the engine's codec would give for a JSON value. */
   public static Object decode(Object json) {
      // Objects become LinkedHashMaps in the order org.json yields the keys, decoded recursively;
      // e.g. {"owner":1,"value":0.5} gives a map holding Integer 1 and Double 0.5.
      if (json instanceof JSONObject object) {
         Map<String, Object> map = new LinkedHashMap<>();
         for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, decode(object.opt(key)));
         }
         return map;
      }
      if (json instanceof JSONArray array) {
         List<Object> list = new ArrayList<>();
         for (int index = 0; index < array.length(); index++) {
            list.add(decode(array.opt(index)));
         }
         return list;
      }
      // JSONObject.NULL becomes Java null; numbers, strings and booleans pass through as the
      // tokener typed them.
      return json == JSONObject.NULL ? null : json;
   }

   private static String show(Object value) {
      // Null, Failure and String values print bare, so a string answer shows without JSON quotes;
      // maps, lists, booleans and numbers go through JSONObject.wrap and print as JSON.
      return value == null || value instanceof Failure || value instanceof String ? String.valueOf(value) : JSONObject.wrap(value).toString();
   }

   @Test
   public void run() throws Exception {
      MainActivity activity = start();
      // Access starts denied, so a call that needs all-files access takes the settings-screen path
      // handled in the loop below.
      setAllFilesAccess(activity, false);
      // Every call the app sends toward Dart is printed instead of delivered.
      activity.messenger.toDart = (channel, call) -> System.out.println("to dart " + channel + " " + call.method + " " + show(call.arguments));
      // No placeholder contains another, so Map.of's unspecified iteration order can't change the
      // substituted line.
      Map<String, String> names = Map.of("${flutter}", activity.getDir("flutter", 0).getPath(), "${cache}", activity.getCacheDir().getPath(), "${storage}", Environment.getExternalStorageDirectory().getPath(), "${tree}", tree().toString());
      List<AudioDeviceInfo> devices = new ArrayList<>();
      // The script path comes from the calls system property, and the whole file is read before
      // any line runs.
      for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
         if (line.isBlank() || line.trim().startsWith("#")) {
            continue;
         }
         for (Map.Entry<String, String> name : names.entrySet()) {
            line = line.replace(name.getKey(), name.getValue());
         }
         // At most three parts, so a JSON argument containing spaces stays whole in parts[2].
         String[] parts = line.trim().split("\\s+", 3);
         System.out.println("> " + line.trim());
         if (parts[0].equals("copy")) {
            Path target = Path.of(parts[2]);
            // Parent folders of the target are created first, and an existing target is
            // overwritten.
            Files.createDirectories(target.getParent());
            System.out.println("copied " + Files.copy(Path.of(parts[1]), target, StandardCopyOption.REPLACE_EXISTING));
         } else if (parts[0].equals("audio")) {
            audio(activity, parts[1].equals("add"), Integer.parseInt(parts[2]), devices);
         } else {
            // A line with no third part sends a null argument.
            List<Object> answer = send(activity, parts[0], parts[1], parts.length > 2 ? decode(new JSONTokener(parts[2]).nextValue()) : null);
            // One idle lets the handler run far enough to start the settings activity before the
            // check below.
            shadowOf(Looper.getMainLooper()).idle();
            // An activity started for result stands for the all-files access screen; none means
            // the call needed no user step.
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            if (screen != null) {
               // The user grants access on the settings screen and comes back.
               System.out.println("settings screen " + screen.intent.getAction() + ": access granted");
               setAllFilesAccess(activity, true);
               // RESULT_OK reaches MainActivity.onActivityResult, which answers the pending
               // storage request, so the await below runs only after this simulated return.
               shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
            }
            System.out.println(show(await(answer)));
         }
      }
   }

   /**
    * devices remembers the added instances because removal must hand the shadow the same
    * AudioDeviceInfo object; remove takes the first device of that type and changes nothing if
    * none matches.
    */
   private static void audio(Activity activity, boolean add, int type, List<AudioDeviceInfo> devices) {
      AudioManager audioManager = activity.getSystemService(AudioManager.class);
      if (add) {
         AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
         devices.add(device);
         // true notifies registered callbacks, which reach the app's AudioDeviceListener through
         // its main-looper handler.
         shadowOf(audioManager).addOutputDevice(device, true);
      } else {
         devices.stream().filter(device -> device.getType() == type).findFirst().ifPresent(device -> {
            devices.remove(device);
            shadowOf(audioManager).removeOutputDevice(device, true);
         });
      }
      // Idling delivers those callbacks now, so their calls to Dart print before the next script
      // line.
      shadowOf(Looper.getMainLooper()).idle();
   }
}
