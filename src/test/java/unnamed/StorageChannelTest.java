/*
 * Exercises the storage method channel of MainActivity under Robolectric: choosing and checking a
 * destination, listing folders, and publishing staged task files to a plain folder, the Downloads
 * collection or a granted document tree. It also covers the verify, delete, media lease, cancel
 * and shutdown calls that follow a publish. Every call goes through storage(), which turns
 * alternating name/value pairs into an ordered argument map and returns the channel's answer, with
 * failures as EngineHost.Failure values compared by equals. Later steps in a test depend on the
 * record an earlier publish left in the activity's storage prefs, so the order of steps within
 * each test matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import dev.bilisail.bilisail.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StorageChannelTest {
   /**
    * A 32-character hex task id; stage() puts files under a folder of this name, and folder and
    * tree outputs are named with it as a prefix.
    */
   static final String ID = "0123456789abcdef0123456789abcdef";
   /**
    * The failure message expected whenever a file set, scope, destination or directory breaks the
    * channel's rules.
    */
   static final String INVALID = "\u4e0b\u8f7d\u6587\u4ef6\u5f52\u5c5e\u6216\u4fdd\u5b58\u4f4d\u7f6e\u65e0\u6548";
   /**
    * The failure message a publish answers when cancel stops it while it runs.
    */
   static final String PAUSED = "\u4fdd\u5b58\u5df2\u6682\u505c\uff0c\u4e34\u65f6\u6587\u4ef6\u5df2\u4fdd\u7559";

   MainActivity activity;
   File volume;

   @Before
   public void setUp() throws Exception {
      this.activity = EngineHost.start();
      // Tests create, read and delete files under this directory directly to set up and check what
      // the channel sees on the shared volume.
      this.volume = Environment.getExternalStorageDirectory();
   }

   /**
    * Sends one call on the storage channel and returns its answer; a failure comes back as a
    * value, not as a thrown exception.
    */
   Object storage(String method, Object... pairs) throws InterruptedException {
      return EngineHost.call(this.activity, EngineHost.STORAGE, method, arguments(pairs));
   }

   /**
    * Reads the pairs two at a time as key then value, so an odd count throws
    * ArrayIndexOutOfBoundsException and a non-String key fails the cast. For example,
    * arguments("id", ID, "scope", "user") gives {id=ID, scope=user}, and LinkedHashMap keeps that
    * order.
    */
   static Map<String, Object> arguments(Object... pairs) {
      Map<String, Object> arguments = new LinkedHashMap<>();
      for (int index = 0; index < pairs.length; index += 2) {
         arguments.put((String) pairs[index], pairs[index + 1]);
      }
      return arguments;
   }

   /**
    * The failures the channel maps from storage problems carry the code "storage"; the "busy" and
    * "error" codes are built inline where they are expected.
    */
   static EngineHost.Failure failure(String message) {
      return new EngineHost.Failure("storage", message);
   }

   /** Stages the task's downloaded files in the app's flutter directory, as the Dart side does. */
   Map<String, Object> stage(String... names) throws Exception {
      Map<String, Object> files = new LinkedHashMap<>();
      for (String name : names) {
         // Each file lands in <flutter dir>/<ID>/<name>; publish refuses a path outside this task
         // folder, as onlyOneAcceptedFileSet... shows.
         File file = new File(this.activity.getDir("flutter", 0), ID + "/" + name);
         file.getParentFile().mkdirs();
         // The content "bytes of <name>" lets a test tell which staged file reached each output.
         Files.writeString(file.toPath(), "bytes of " + name);
         files.put(name, file.getPath());
      }
      return files;
   }

   Object publish(String destination, Map<String, Object> files) throws InterruptedException {
      return storage("publish", "id", ID, "scope", "user", "destination", destination, "files", files);
   }

   String folder() {
      return Uri.fromFile(this.volume).toString();
   }

   @Test
   public void hasDestinationNeedsAStoredFolderAndAccess() throws Exception {
      // With no folder stored the answer is false; choose answers null on success, and revoking
      // all-files access turns the answer false again while the folder stays stored.
      assertEquals(false, storage("hasDestination"));
      assertEquals(null, storage("choose", "directory", this.volume.getPath()));
      assertEquals(true, storage("hasDestination"));
      EngineHost.setAllFilesAccess(this.activity, false);
      assertEquals(false, storage("hasDestination"));
   }

   @Test
   public void requestAccessAnswersWhenTheSettingsScreenReturns() throws Exception {
      // Access is granted at first, so the answer is true at once; after revoking it, the sent
      // call stays pending while the settings screen is open, and an overlapping request is
      // refused as busy.
      assertEquals(true, storage("requestAccess"));
      EngineHost.setAllFilesAccess(this.activity, false);
      List<Object> pending = EngineHost.send(this.activity, EngineHost.STORAGE, "requestAccess", null);
      assertEquals(new EngineHost.Failure("busy", "\u8bf7\u5148\u5b8c\u6210\u5b58\u50a8\u6388\u6743"), storage("requestAccess"));
      ShadowActivity.IntentForResult screen = shadowOf(this.activity).getNextStartedActivityForResult();
      assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", screen.intent.getAction());
      // Cancelling the settings screen while access is still revoked resolves the pending call to
      // false.
      shadowOf(this.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
      assertEquals(false, EngineHost.await(pending));
   }

   @Test
   public void listDirectoriesListsRootsThenSortedFoldersUpTo2000() throws Exception {
      // With no directory the answer lists the storage roots, with the volume first under a
      // display name.
      Map roots = (Map) storage("listDirectories");
      assertEquals(Map.of("path", this.volume.getPath(), "name", "\u5185\u90e8\u5b58\u50a8"), ((List) roots.get("folders")).get(0));
      File folders = new File(this.volume, "folders");
      new File(folders, "b").mkdirs();
      new File(folders, "A").mkdirs();
      new File(folders, "c.txt").createNewFile();
      // Only folders are listed, so c.txt is left out, and the names come back sorted.
      Map listed = (Map) storage("listDirectories", "directory", folders.getPath());
      assertEquals(List.of("A", "b"), ((List<Map>) listed.get("folders")).stream().map(folder -> folder.get("name")).toList());
      // A folder's parent is the directory that holds it; a root's parent is null.
      assertEquals(this.volume.getPath(), listed.get("parent"));
      assertEquals(false, listed.get("truncated"));
      assertEquals(null, ((Map) storage("listDirectories", "directory", this.volume.getPath())).get("parent"));
      File many = new File(this.volume, "many");
      // This makes 2001 folders, one over the cap, so the answer holds 2000 and sets truncated to
      // true.
      for (int index = 0; index < 2001; index++) {
         new File(many, "folder" + index).mkdirs();
      }
      listed = (Map) storage("listDirectories", "directory", many.getPath());
      assertEquals(2000, ((List) listed.get("folders")).size());
      assertEquals(true, listed.get("truncated"));
   }

   @Test
   public void directoriesOutsideTheRulesAreRefused() throws Exception {
      new File(this.volume, "Android/data").mkdirs();
      // Relative paths, paths with . or .. segments, and Android and Android/data under the volume
      // are all refused with INVALID, even though Android/data exists.
      for (String directory : List.of("relative/folder", this.volume.getPath() + "/./b", this.volume.getPath() + "/..", this.volume.getPath() + "/Android", this.volume.getPath() + "/Android/data")) {
         assertEquals(directory, failure(INVALID), storage("listDirectories", "directory", directory));
      }
      // choose gives its own messages for a path outside shared storage and for a folder that does
      // not exist.
      assertEquals(failure("\u5b58\u50a8\u8bbe\u5907\u5df2\u79bb\u7ebf\u6216\u6b64\u76ee\u5f55\u4e0d\u5728\u5171\u4eab\u5b58\u50a8\u4e2d"), storage("choose", "directory", "/"));
      assertEquals(failure("\u6587\u4ef6\u5939\u5df2\u4e0d\u5b58\u5728\u6216\u5b58\u50a8\u8bbe\u5907\u5df2\u79bb\u7ebf"), storage("choose", "directory", this.volume.getPath() + "/gone"));
   }

   @Test
   public void chooseStoresAWritableFolderThatDestinationChecksAgain() throws Exception {
      File movies = new File(this.volume, "Movies");
      movies.mkdir();
      assertEquals(null, storage("choose", "directory", movies.getPath()));
      // choose must leave no file behind in the folder it accepts.
      assertEquals(0, movies.list().length);
      assertEquals(Uri.fromFile(movies).toString(), storage("destination"));
      // destination checks the stored folder again on each call, so deleting the folder turns the
      // answer into a failure.
      movies.delete();
      assertEquals(failure("\u6587\u4ef6\u5939\u5df2\u4e0d\u5b58\u5728\u6216\u5b58\u50a8\u8bbe\u5907\u5df2\u79bb\u7ebf"), storage("destination"));
   }

   @Test
   public void publishCopiesToAFolder() throws Exception {
      Object answer = publish(folder(), stage("video.m4s", "audio.m4s"));
      // In a plain folder each output is named <ID>_<name> at the volume root, and the answer maps
      // each staged name to its output's file URI.
      File video = new File(this.volume, ID + "_video.m4s");
      assertEquals(Map.of("video.m4s", Uri.fromFile(video).toString(), "audio.m4s", Uri.fromFile(new File(this.volume, ID + "_audio.m4s")).toString()), answer);
      assertEquals("bytes of video.m4s", Files.readString(video.toPath()));
   }

   @Test
   public void publishCopiesToDownloadsAndClearsPending() throws Exception {
      Map answer = (Map) publish("downloads", stage("media.mkv"));
      // A Downloads publish goes through MediaStore into Download/<app folder>/<ID>/<name>, and
      // the row's IS_PENDING must already be 0 when publish answers.
      Uri uri = Uri.parse((String) answer.get("media.mkv"));
      assertEquals(MediaStore.AUTHORITY, uri.getAuthority());
      assertEquals("bytes of media.mkv", Files.readString(new File(this.volume, "Download/BiliSail/" + ID + "/media.mkv").toPath()));
      try (Cursor cursor = this.activity.getContentResolver().query(uri, new String[]{MediaStore.Downloads.IS_PENDING}, null, null, null)) {
         assertTrue(cursor.moveToFirst());
         assertEquals(0, cursor.getInt(0));
      }
   }

   @Test
   public void publishCreatesDocumentsUnderAGrantedTree() throws Exception {
      // The answer's document URIs sit under the tree's /document/ path, and the written file
      // appears in the volume's Documents folder.
      Map answer = (Map) publish(EngineHost.tree().toString(), stage("media.mp4"));
      assertTrue(((String) answer.get("media.mp4")).startsWith(EngineHost.tree() + "/document/"));
      assertEquals("bytes of media.mp4", Files.readString(new File(this.volume, "Documents/" + ID + "_media.mp4").toPath()));
   }

   @Test
   public void onlyOneAcceptedFileSetFromTheTaskFolderIsPublished() throws Exception {
      Map<String, Object> staged = stage("video.m4s", "audio.m4s", "media.mp4");
      // Refused sets, in order: empty, a lone video stream, a media file mixed with an audio
      // stream, a name mapped to another staged file's path, and a path outside the task folder.
      for (Map<String, Object> files : List.<Map<String, Object>>of(Map.of(), Map.of("video.m4s", staged.get("video.m4s")), Map.of("media.mp4", staged.get("media.mp4"), "audio.m4s", staged.get("audio.m4s")), Map.of("media.mp4", staged.get("video.m4s")), Map.of("media.mp4", this.volume.getPath() + "/" + ID + "/media.mp4"))) {
         assertEquals(files.toString(), failure(INVALID), publish("downloads", files));
      }
      // A malformed task id fails Kotlin's require check, and the channel turns the thrown
      // exception into the generic "error" code with the exception's message.
      assertEquals(new EngineHost.Failure("error", "Failed requirement."), storage("publish", "id", "NOT-A-TASK-ID", "scope", "user", "destination", "downloads", "files", staged));
   }

   @Test
   public void aRepeatAnswersTheStoredUrisAndAnUnreadyRecordIsCopiedAfresh() throws Exception {
      Map<String, Object> files = stage("media.mp4");
      Object first = publish("downloads", files);
      // A repeat publish to the same destination answers the stored URIs, while the same task sent
      // to another destination is refused.
      assertEquals(first, publish("downloads", files));
      assertEquals(failure(INVALID), publish(folder(), files));
      // buildTaskId gives the prefs key of the task's record, a JSON text that carries a ready
      // flag.
      String key = DownloadStorageHandler.buildTaskId(new CallArguments("publish", arguments("id", ID, "scope", "user")));
      String record = this.activity.storage.prefs.getString(key, null);
      // Once ready is false, the next publish copies afresh, gives new URIs and removes the old
      // MediaStore row, which the empty cursor below confirms.
      this.activity.storage.prefs.edit().putString(key, record.replace("\"ready\":true", "\"ready\":false")).commit();
      Object second = publish("downloads", files);
      assertFalse(first.equals(second));
      try (Cursor cursor = this.activity.getContentResolver().query(Uri.parse((String) ((Map) first).get("media.mp4")), new String[]{MediaStore.Downloads.RELATIVE_PATH}, null, null, null)) {
         assertEquals(0, cursor.getCount());
      }
   }

   @Test
   public void cancelPausesARunningPublishAndLeavesItsRecordUnready() throws Exception {
      // cancel answers null even when nothing is running.
      assertEquals(null, storage("cancel", "id", ID, "scope", "user"));
      Map<String, Object> arguments = arguments("id", ID, "scope", "user", "destination", "downloads", "files", stage("media.mp4"));
      String key = DownloadStorageHandler.buildTaskId(new CallArguments("publish", arguments));
      // The test relies on publish taking this lock from taskLocks: holding it keeps the sent
      // publish blocked so that cancel lands while it runs, and releasing it lets the publish
      // answer PAUSED.
      Object lock = new Object();
      this.activity.storage.taskLocks.put(key, lock);
      List<Object> published;
      synchronized (lock) {
         published = EngineHost.send(this.activity, EngineHost.STORAGE, "publish", arguments);
         assertEquals(null, storage("cancel", "id", ID, "scope", "user"));
      }
      assertEquals(failure(PAUSED), EngineHost.await(published));
      // The record stays with ready false, so a later publish copies again.
      assertTrue(this.activity.storage.prefs.getString(key, "").contains("\"ready\":false"));
   }

   @Test
   public void verifyNeedsTheSameReadyRecordAndItsFiles() throws Exception {
      Map uris = (Map) publish(folder(), stage("video.m4s", "audio.m4s"));
      // verify answers null only when the destination, scope and full URI map all match the ready
      // record.
      assertEquals(null, storage("verify", "id", ID, "scope", "user", "destination", folder(), "uris", uris));
      assertEquals(failure(INVALID), storage("verify", "id", ID, "scope", "user", "destination", "downloads", "uris", uris));
      assertEquals(failure(INVALID), storage("verify", "id", ID, "scope", "user", "destination", folder(), "uris", Map.of("video.m4s", uris.get("video.m4s"))));
      assertEquals(failure(INVALID), storage("verify", "id", ID, "scope", "other", "destination", folder(), "uris", uris));
      new File(this.volume, ID + "_audio.m4s").delete();
      // With the audio output gone the audio message is given; once the video output is gone too,
      // the video message wins, so video is checked first.
      assertEquals(failure("\u516c\u5171\u97f3\u9891\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u8bbe\u5907\u5df2\u79bb\u7ebf"), storage("verify", "id", ID, "scope", "user", "destination", folder(), "uris", uris));
      new File(this.volume, ID + "_video.m4s").delete();
      assertEquals(failure("\u516c\u5171\u89c6\u9891\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u8bbe\u5907\u5df2\u79bb\u7ebf"), storage("verify", "id", ID, "scope", "user", "destination", folder(), "uris", uris));
   }

   @Test
   public void deleteRemovesOutputsThenTheRecordForItsOwnDestination() throws Exception {
      String tree = EngineHost.tree().toString();
      publish(tree, stage("media.mp4"));
      // delete refuses any destination other than the one the record was published to; on success
      // it removes the output and leaves no prefs keys.
      assertEquals(failure(INVALID), storage("delete", "id", ID, "scope", "user", "destination", "downloads"));
      assertEquals(null, storage("delete", "id", ID, "scope", "user", "destination", tree));
      assertFalse(new File(this.volume, "Documents/" + ID + "_media.mp4").exists());
      assertEquals(List.of(), List.copyOf(this.activity.storage.prefs.getAll().keySet()));
   }

   @Test
   public void openMediaLeasesOnlyListedFilesAndCloseMediaClosesOnce() throws Exception {
      String uri = (String) ((Map) publish("downloads", stage("media.mp4"))).get("media.mp4");
      Map lease = (Map) storage("openMedia", "uri", uri);
      // openMedia answers a lease id and a file descriptor number, and keeps the lease in
      // openLeases until closeMedia is called; a second closeMedia also answers null.
      assertTrue((Integer) lease.get("fd") >= 0);
      assertTrue(this.activity.storage.openLeases.containsKey(lease.get("lease")));
      assertEquals(null, storage("closeMedia", "lease", lease.get("lease")));
      assertEquals(null, storage("closeMedia", "lease", lease.get("lease")));
      assertTrue(this.activity.storage.openLeases.isEmpty());
      // A URI that no record lists is refused with its own message.
      assertEquals(failure("\u4e0b\u8f7d\u4f4d\u7f6e\u6388\u6743\u5df2\u5931\u6548\uff0c\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u91cd\u65b0\u9009\u62e9\u539f\u76ee\u5f55"), storage("openMedia", "uri", uri + "0"));
   }

   @Test
   public void errorsReachTheCallerWithTheirMappedMessages() throws Exception {
      String uri = (String) ((Map) publish(folder(), stage("media.mp4"))).get("media.mp4");
      // Deleting the output before opening it, calling openMedia with no uri, and calling an
      // unknown method each give their own mapped storage failure.
      new File(Uri.parse(uri).getPath()).delete();
      assertEquals(failure("\u516c\u5171\u97f3\u89c6\u9891\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u6216\u5b58\u50a8\u8bbe\u5907\u5df2\u79bb\u7ebf"), storage("openMedia", "uri", uri));
      assertEquals(failure("\u516c\u5171\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5269\u4f59\u7a7a\u95f4\u3001\u76ee\u5f55\u6388\u6743\u548c\u5b58\u50a8\u8bbe\u5907"), storage("openMedia"));
      assertEquals(failure(INVALID), storage("rename"));
   }

   @Test
   public void afterDestroyLeasesAreClosedAndEveryCallIsRefused() throws Exception {
      // The activity is built with its own controller so the test can destroy it; destroying it
      // must close every open lease descriptor and make later calls fail with a closed-service
      // message.
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      this.activity = controller.get();
      String uri = (String) ((Map) publish("downloads", stage("media.mp4"))).get("media.mp4");
      Map lease = (Map) storage("openMedia", "uri", uri);
      var descriptor = this.activity.storage.openLeases.get(lease.get("lease"));
      controller.destroy();
      assertFalse(descriptor.getFileDescriptor().valid());
      assertEquals(failure("\u5b58\u50a8\u670d\u52a1\u5df2\u5173\u95ed"), storage("hasDestination"));
   }
}
