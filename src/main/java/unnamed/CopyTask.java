/*
 * Refuses a call while running is set. Otherwise it copies the named file into a uniquely named
 * cache file and maps it to a content URI through FileProvider. The rest goes to a kind-2
 * StorageTask on a single-thread executor, together with the reply callback. Any failure before
 * that hand-off deletes the partial copy, clears running and answers copy_failed.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Copies an image that the Dart side names to the clipboard, one copy at a time: the image is
 * copied into the cache and the clipboard is set off the main thread (StorageTask's third kind).
 */
public final class CopyTask implements ChannelListener {
   public final Context context;
   /**
    * One thread, so queued tasks run one after another in order.
    */
   public final ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * volatile, so a change made on one thread is seen by the other.
    */
   public volatile boolean running;
   public volatile boolean deleteOnly;

   public CopyTask(Context context) {
      this.context = context;
   }

   @Override
   public void handle(CallArguments call, ReplyCallback result) {
      if (this.running) {
         result.error("busy", "An image is already being copied", null);
         return;
      }
      // Set before any work, so a call arriving before this one ends is refused as busy.
      this.running = true;
      File copy = null;
      try {
         // A missing path argument makes new File throw, which lands in copy_failed like an
         // unreadable file.
         File image = new File((String) call.argument("path"));
         // createTempFile adds a unique middle part, so two copies of cover.png don't overwrite
         // each other.
         copy = File.createTempFile("clipboard-", "-" + image.getName(), this.context.getCacheDir());
         Files.copy(image.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
         Uri uri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".files", copy);
         this.executor.execute(new StorageTask(this, copy, uri, result, 2));
      } catch (Exception e) {
         if (copy != null) {
            copy.delete();
         }
         this.running = false;
         result.error("copy_failed", "Could not copy image", null);
      }
   }
}
