/*
 * Runs one of three jobs chosen by `kind`, with four untyped arguments whose meaning depends on
 * it. Kind 0 performs a named storage call against a download storage handler, posts either the
 * result or an error reply through the handler's main handler, and then drops its cancel flag from
 * the active tasks. Kind 1 forwards an error to a result sink's delegate. Every other kind copies
 * an image URI to the clipboard or only deletes a temporary photo. Calls that touch a task id are
 * serialized through per-id lock objects shared in the handler's lock map.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class StorageTask implements Runnable {
    /**
     * 0 selects the storage call, 1 the error forward, and any other value the clipboard copy; the
     * four args must be cast to the types each branch expects.
     */
    public final int kind;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;

    public StorageTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
        this.fourthArg = fourth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CallArguments call = (CallArguments)this.firstArg;
                DownloadStorageHandler handler = (DownloadStorageHandler)this.secondArg;
                AtomicBoolean cancelFlag = (AtomicBoolean)this.thirdArg;
                // The cancel flag may be null; only "publish" requires it, and the finally block
                // skips cleanup without it.
                ForwardingResult sink = (ForwardingResult)this.fourthArg;
                try {
                    Object result = null;
                    String method = call.method;
                    // Each handled method breaks out of this labeled block to reach the success
                    // post. A null or unknown method falls out of the switch and reaches the throw
                    // below, which the catch maps to an error reply.
                    operation: {
                        if (method != null) {
                            switch (method) {
                                case "closeMedia": {
                                    Object lease = call.argument("lease");
                                    // Removing the lease before closing means a second close of
                                    // the same lease finds nothing and returns a null result
                                    // without error.
                                    ParcelFileDescriptor parcelFileDescriptor = handler.openLeases.remove(lease);
                                    if (parcelFileDescriptor != null) {
                                        parcelFileDescriptor.close();
                                    }
                                    break operation;
                                }
                                case "listDirectories": {
                                    Object directory = call.argument("directory");
                                    result = handler.listFolders((String)directory);
                                    break operation;
                                }
                                case "destination": {
                                    String destination = handler.prefs.getString("destination", null);
                                    result = destination;
                                    // The stored value is returned as-is. A "file:" URI is checked
                                    // as a directory, other values except "downloads" are resolved
                                    // as a tree URI, and a null value skips both checks. An
                                    // exception from either check replaces the result with an
                                    // error reply.
                                    if (destination != null && destination.startsWith("file:")) {
                                        String path = Uri.parse(destination).getPath();
                                        handler.validateDirectory(Objects.requireNonNull(path));
                                        break operation;
                                    }
                                    if (destination != null && !destination.equals("downloads")) {
                                        handler.resolveTreeUri(destination, true);
                                    }
                                    break operation;
                                }
                                case "openMedia": {
                                    Object uri = call.argument("uri");
                                    // The bare NullPointerException has no message, so the catch
                                    // reports the fixed fallback message.
                                    if (uri == null) {
                                        throw new NullPointerException();
                                    }
                                    result = handler.openFileLease((String)uri);
                                    break operation;
                                }
                                case "choose": {
                                    String directory = (String)call.argument("directory");
                                    // A missing directory raises IllegalArgumentException, which
                                    // the catch maps to its fixed message, as does the throw at
                                    // the end of the switch.
                                    if (directory == null) throw new IllegalArgumentException();
                                    File candidate = handler.validateDirectory(directory);
                                    // Confirm the directory is writable before remembering it.
                                    File file = File.createTempFile(".bilisail-access-", ".tmp", candidate);
                                    // The probe file is deleted in the finally whether or not the
                                    // sync succeeds; if createTempFile itself throws, nothing was
                                    // created.
                                    try (FileOutputStream output = new FileOutputStream(Objects.requireNonNull(file))){
                                        output.getFD().sync();
                                    }
                                    finally {
                                        file.delete();
                                    }
                                    // commit() writes synchronously and returns false on failure.
                                    // The plain IOException thrown then is not a
                                    // FileNotFoundException, so the catch reports its own message.
                                    if (!handler.prefs.edit().putString("destination", Uri.fromFile(candidate).toString()).commit()) throw new IOException("\u4fdd\u5b58\u4e0b\u8f7d\u4f4d\u7f6e\u5931\u8d25");
                                    break operation;
                                }
                                case "verify": {
                                    // Work on the same task id is serialized through a shared lock object.
                                    ConcurrentHashMap<String, Object> locks = handler.taskLocks;
                                    // Looking up first avoids allocating a lock on the common
                                    // path. If two threads race, putIfAbsent returns the winner's
                                    // object and the loser adopts it, so both synchronize on the
                                    // same lock. Entries are not removed from the map here.
                                    String finalId = DownloadStorageHandler.buildTaskId(call);
                                    Object existingLock = locks.get(finalId);
                                    Object newLock = existingLock;
                                    if (existingLock == null) {
                                        newLock = new Object();
                                        existingLock = locks.putIfAbsent(finalId, newLock);
                                        if (existingLock != null) {
                                            newLock = existingLock;
                                        }
                                    }
                                    synchronized (newLock) {
                                        handler.verifySavedFiles(call);
                                    }
                                    break operation;
                                }
                                case "delete": {
                                    ConcurrentHashMap<String, Object> locks = handler.taskLocks;
                                    String finalId = DownloadStorageHandler.buildTaskId(call);
                                    Object existingLock = locks.get(finalId);
                                    Object newLock = existingLock;
                                    if (existingLock == null) {
                                        newLock = new Object();
                                        existingLock = locks.putIfAbsent(finalId, newLock);
                                        if (existingLock != null) {
                                            newLock = existingLock;
                                        }
                                    }
                                    synchronized (newLock) {
                                        // The prefs key is the same task id used for the lock. A
                                        // task with no stored record is treated as already gone
                                        // and succeeds.
                                        String key = DownloadStorageHandler.buildTaskId(call);
                                        String value = handler.prefs.getString(key, null);
                                        JSONObject object = value != null ? new JSONObject(value) : null;
                                        if (object != null) {
                                            // The stored destination must match the call's
                                            // destination. A mismatch is reported with the
                                            // IllegalArgumentException message, while a record
                                            // without the field throws from getString and takes
                                            // the generic branch.
                                            if (!Objects.equals(object.getString("destination"), call.argument("destination"))) {
                                                throw new IllegalArgumentException("Failed requirement.");
                                            }
                                            handler.deleteTask(key, object);
                                        }
                                    }
                                    break operation;
                                }
                                case "publish": {
                                    ConcurrentHashMap<String, Object> locks = handler.taskLocks;
                                    String finalId = DownloadStorageHandler.buildTaskId(call);
                                    Object existingLock = locks.get(finalId);
                                    Object newLock = existingLock;
                                    if (existingLock == null) {
                                        newLock = new Object();
                                        existingLock = locks.putIfAbsent(finalId, newLock);
                                        if (existingLock != null) {
                                            newLock = existingLock;
                                        }
                                    }
                                    synchronized (newLock) {
                                        // publish needs a non-null cancel flag; without one the
                                        // NullPointerException is reported through the generic
                                        // branch.
                                        Objects.requireNonNull(cancelFlag);
                                        result = handler.copyFilesToDestination(call, cancelFlag);
                                    }
                                    break operation;
                                }
                                default:
                                    break;
                            }
                        }
                        throw new IllegalArgumentException("\u4e0d\u652f\u6301\u7684\u5b58\u50a8\u64cd\u4f5c");
                    }
                    // A null result passes the Serializable cast, so methods without a result
                    // still post a success.
                    handler.mainHandler.post(new ImageTask(sink, 4, (Serializable)result));
                }
                catch (Exception error) {
                    String message;
                    // Checks run in this order, and the first matching type picks a fixed message.
                    // Any other exception falls through to its own message.
                    if (error instanceof SecurityException) {
                        message = "\u4e0b\u8f7d\u4f4d\u7f6e\u6388\u6743\u5df2\u5931\u6548\uff0c\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u91cd\u65b0\u9009\u62e9\u539f\u76ee\u5f55";
                    } else if (error instanceof FileNotFoundException) {
                        message = "\u516c\u5171\u97f3\u89c6\u9891\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u6216\u5b58\u50a8\u8bbe\u5907\u5df2\u79bb\u7ebf";
                    } else if (error instanceof UnsupportedOperationException) {
                        message = "\u6b64\u4f4d\u7f6e\u4e0d\u652f\u6301\u672c\u5730\u89c6\u9891\u968f\u673a\u8bfb\u53d6\uff0c\u8bf7\u9009\u62e9\u8bbe\u5907\u4e0a\u7684\u76ee\u5f55";
                    } else if (error instanceof IllegalArgumentException) {
                        message = "\u4e0b\u8f7d\u6587\u4ef6\u5f52\u5c5e\u6216\u4fdd\u5b58\u4f4d\u7f6e\u65e0\u6548";
                    } else {
                        message = error.getMessage();
                        if (message == null) {
                            message = "\u516c\u5171\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5269\u4f59\u7a7a\u95f4\u3001\u76ee\u5f55\u6388\u6743\u548c\u5b58\u50a8\u8bbe\u5907";
                        }
                    }
                    // Error replies, like successes, are posted through the main handler rather
                    // than delivered on this thread.
                    handler.mainHandler.post(new ErrorReply(sink, error, message, 0));
                }
                finally {
                    if (cancelFlag != null) {
                        // The two-argument remove deletes the entry only while it still maps to
                        // this flag, so a newer task registered under the same id with a different
                        // flag is kept.
                        handler.activeTasks.remove(DownloadStorageHandler.buildTaskId(call), cancelFlag);
                    }
                }
                return;
            }
            case 1: {
                ForwardingResult sink = (ForwardingResult)this.firstArg;
                String code = (String)this.secondArg;
                String message = (String)this.thirdArg;
                Object details = this.fourthArg;
                // Kind 1 passes the code, message and details through unchanged to the sink's
                // delegate.
                sink.delegate.error(code, message, details);
                return;
            }
        }
        // Copy the image URI to the clipboard unless only cleanup is requested.
        CopyTask copyTask = (CopyTask)this.firstArg;
        File tmpPhoto = (File)this.secondArg;
        Uri uri = (Uri)this.thirdArg;
        ReplyCallback callback = (ReplyCallback)this.fourthArg;
        try {
            // Cleanup-only requests delete the photo and skip the callback entirely; the finally
            // block still runs on this return.
            if (copyTask.deleteOnly) {
                tmpPhoto.delete();
                return;
            }
            Context context = copyTask.context;
            // A null service would throw on the next line, which lands in the catch like any other
            // failure.
            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            // newUri uses the content resolver to fill in the clip's MIME types for the given URI.
            clipboard.setPrimaryClip(ClipData.newUri(context.getContentResolver(), "\u56fe\u7247", uri));
            callback.success(null);
            return;
        }
        catch (Exception exception) {
            // On any failure the temporary photo is removed and the callback gets the fixed
            // "copy_failed" code.
            tmpPhoto.delete();
            callback.error("copy_failed", "Could not copy image", null);
            return;
        }
        finally {
            // Reset on every path, whether the copy succeeded, failed or was cleanup only.
            copyTask.running = false;
        }
    }
}
