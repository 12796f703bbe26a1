/*
 * Copies staged media files from the app's private storage into a user-chosen public place and
 * tracks each copy as a JSON record in SharedPreferences. The place is either a plain folder path
 * (a "file:" destination), the shared Downloads collection through MediaStore ("downloads"), or a
 * granted document tree (any other value). A record holds the destination, a relative path, the
 * raw task id, a ready flag and a filename-to-URI items map. copyFilesToDestination writes the
 * record before each output so that deleteTask can later remove half-finished copies.
 * verifyPublicFiles is the shared check run before any stored URI is opened, deleted or returned,
 * and validateDirectory confines folder paths for both copying and listFolders. openFileLease
 * hands out read-only descriptors that openLeases keeps, and it consults the closed flag while
 * holding that map's lock.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import dev.bilisail.bilisail.MainActivity;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state shared by every request: the resolver, the record store, the descriptor map and
 * the main-thread handler.
 */
public final class DownloadStorageHandler {
    public final ChannelWrapper channel;
    public final Activity activity;
    public final ContentResolver resolver;
    /**
     * One entry per task key from buildTaskId; each value is a record serialized as a JSON string.
     */
    public final SharedPreferences prefs;
    /**
     * Fixed pool of five worker threads.
     */
    public final ExecutorService executor;
    public final int requestCode;
    public final ConcurrentHashMap activeTasks;
    /// 打开的文件句柄
    public final ConcurrentHashMap<String, ParcelFileDescriptor> openLeases;
    public final ConcurrentHashMap taskLocks;
    /**
     * Read under the openLeases lock in openFileLease, so a descriptor is never stored once this
     * flag is true.
     */
    public final AtomicBoolean closed;
    /**
     * Main-looper handler that openDescriptor uses to schedule the timeout for a content open.
     */
    public final Handler mainHandler;
    /**
     * The only filenames copyFilesToDestination accepts, and the names used by the three allowed
     * file sets.
     */
    public final Set<String> mediaFileNames = SetUtils.setOf("video.m4s", "audio.m4s", "media.mp4", "media.mkv");
    public EventSink eventSink;

    /**
     * Every field is assigned before the call handler is set as the last step, so the handler sees
     * a fully built object.
     */
    public DownloadStorageHandler(MainActivity activity, ChannelMessenger messenger) {
        this.activity = activity;
        this.resolver = activity.getContentResolver();
        this.prefs = activity.getSharedPreferences("download_storage_v1", Context.MODE_PRIVATE);
        this.channel = new ChannelWrapper(messenger, "dev.bilisail/download_storage");
        this.executor = Executors.newFixedThreadPool(5);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.activeTasks = new ConcurrentHashMap<>();
        this.openLeases = new ConcurrentHashMap<>();
        this.taskLocks = new ConcurrentHashMap<>();
        this.closed = new AtomicBoolean(false);
        this.requestCode = 5714;
        this.channel.setCallHandler(new PlatformChannelHandler(1, this));
    }

    /**
     * Builds the record key as "task_" + 64 hex chars of SHA-256(scope) + "_" + id. The same
     * 32-char id under two different scopes gives two distinct keys. A missing id or scope throws
     * IllegalArgumentException.
     */
    public static String buildTaskId(CallArguments arguments) {
        String suffix = (String) arguments.argument("id");
        if (suffix == null) throw new IllegalArgumentException();
        // matches() needs the whole string to fit, so 31 characters or any uppercase letter fails
        // the requirement check.
        if (!Pattern.compile("[0-9a-f]{32}").matcher(suffix).matches()) {
            Preconditions.fail("Failed requirement.");
            return null;
        }
        String scope = (String) arguments.argument("scope");
        if (scope == null) throw new IllegalArgumentException();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The scope is hashed as UTF-8 bytes, so the same text always gives the same key.
        byte[] raw = digest.digest(scope.getBytes(CharsetConstants.UTF_8));
        StringBuilder hashHex = new StringBuilder();
        // "%02x" keeps leading zeros, so a byte of 5 becomes "05" and the 32 digest bytes always
        // give 64 characters.
        for (byte b : raw) hashHex.append(String.format("%02x", b));
        return "task_" + hashHex + "_" + suffix;
    }

    /**
     * Accepts only a content tree URI that exactly matches a persisted grant with read access, and
     * also write access when needCreate is true. It returns the document URI of the tree's root.
     * The root query acts as a probe: a null or empty cursor, or FileNotFoundException, becomes an
     * IOException with a user message, so a disconnected volume is reported here and not halfway
     * through a copy.
     */
    public final Uri resolveTreeUri(String destinationString, boolean needCreate) throws IOException {
        Uri tree = Uri.parse(destinationString);
        if (!"content".equals(tree.getScheme()) || !DocumentsContract.isTreeUri(tree)) {
            Preconditions.fail("Failed requirement.");
            return null;
        } else {
            boolean valid = false;
            List<UriPermission> list = this.resolver.getPersistedUriPermissions();
            if (!list.isEmpty()) {
                for (UriPermission persisted : list) {
                    // URI equality is exact, so a grant on a different tree, even a parent tree,
                    // does not count.
                    if (ObjectsEquality.areEqual(persisted.getUri(), tree) && persisted.isReadPermission() && (!needCreate || persisted.isWritePermission())) {
                        valid = true;
                        break;
                    }
                }
            }
            // No matching grant throws SecurityException before the provider is touched.
            if (!valid) throw new SecurityException();
            Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            try (
                    Cursor cursor = this.resolver.query(rootUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);) {
                if (cursor == null || !cursor.moveToFirst())
                    throw new IOException("保存目录或存储设备不可用，请连接后重试");
            } catch (FileNotFoundException e) {
                throw new IOException("保存目录或存储设备不可用，请连接后重试");
            }
            return rootUri;
        }
    }

    /**
     * From Android R on, all-files access is needed. Earlier versions need both the read and the
     * write external-storage permissions.
     */
    public final boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else
            return this.activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && this.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the primary external storage root first, then each volume root derived from the
     * app's external files dirs. Duplicates are dropped by path with the first kept, and only
     * paths that exist as directories remain. For example,
     * "/storage/emulated/0/Android/data/<pkg>/files" climbs four parents to "/storage/emulated/0",
     * which then drops as a duplicate of the primary root.
     */
    public final ArrayList<File> getStorageRoots() {
        File externalRoot = Environment.getExternalStorageDirectory().getAbsoluteFile();

        ArrayList<File> privateRoots = new ArrayList<>();
        // A volume that is not available gives a null entry, which is skipped.
        for (File f : this.activity.getExternalFilesDirs(null)) {
            File privateRoot = null;
            // The volume root lies four levels above the app's external files directory
            if (f != null) {
                File parent = f.getParentFile();
                if ((parent != null) && (parent = parent.getParentFile()) != null && (parent = parent.getParentFile()) != null && (parent = parent.getParentFile()) != null)
                    privateRoot = parent.getAbsoluteFile();
            }
            if (privateRoot != null) {
                privateRoots.add(privateRoot);
            }
        }

        ArrayList<File> uniqueRoots = new ArrayList<>();
        HashSet<String> rootSet = new HashSet<>();
        Collection externalRoots = ListUtils.listOf(externalRoot);
        for (Object root : externalRoots) {
            if (rootSet.add(((File) root).getPath())) uniqueRoots.add((File) root);
        }
        for (File root : privateRoots) {
            if (rootSet.add(root.getPath())) uniqueRoots.add(root);
        }

        ArrayList<File> finalRoots = new ArrayList<>();
        // A root that is not currently a directory, such as an unmounted volume, is left out.
        for (File root : uniqueRoots) if (root.isDirectory()) finalRoots.add(root);
        return finalRoots;
    }

    /**
     * Turns a user path into an absolute readable directory on a shared-storage root. The path
     * must be absolute, must hold no "." or ".." segment, and must lie inside some root but not in
     * the root's Android folder. No component from the folder up to the root may be a symlink.
     * Example: with root "/storage/emulated/0", "/storage/emulated/0/Movies/x" passes,
     * "/storage/emulated/0/Android/data" is refused, and "/storage/emulated/0/AndroidX" passes.
     */
    public final File validateDirectory(String path) throws IOException, ErrnoException {
        // Checked first, so a caller without storage permission gets SecurityException even for a
        // bad path.
        if (!this.hasStoragePermission()) throw new SecurityException();
        File directory = new File(path);
        if (!directory.isAbsolute()) {
            Preconditions.fail("Failed requirement.");
            return null;
        } else {
            // Empty segments from leading or doubled slashes are allowed; only dot segments fail.
            String[] segments = path.split("/");
            boolean isValid = true;
            for (String segment : segments) if (ObjectsEquality.areEqual(segment, ".") || ObjectsEquality.areEqual(segment, "..")) {
                isValid = false;
                break;
            }
            if (!isValid) {
                Preconditions.fail("Failed requirement.");
                return null;
            } else {
                directory = new File(path).getAbsoluteFile();
                File matched = null;
                for (File root : this.getStorageRoots())
                    if (ObjectsEquality.areEqual(directory, root) || directory.getPath().startsWith(root.getPath() + "/")) {
                        matched = root;
                        break;
                    }
                if (matched == null)
                    throw new IOException("存储设备已离线或此目录不在共享存储中");

                String relativePath = directory.getPath();
                String rootPath = matched.getPath();
                if (relativePath.startsWith(rootPath))
                    relativePath = relativePath.substring(rootPath.length());
                int start = 0;
                while (start < relativePath.length() && relativePath.charAt(start) == '/') start++;
                String trimmed = relativePath.substring(start);
                // Folders inside the volume's Android directory are refused
                isValid = !trimmed.equals("Android") && !trimmed.startsWith("Android/");
                if (isValid) {
                    // lstat does not follow links, so a link at any level between the folder and
                    // its root is caught. The root itself is not checked because the equality test
                    // comes first. A missing level throws IOException.
                    File current = directory;
                    while (true) if (current.equals(matched))
                        if (directory.isDirectory() && directory.canRead()) return directory;
                        else
                            throw new IOException("无法读取此文件夹");
                    else if (!current.exists())
                        throw new IOException("文件夹已不存在或存储设备已离线");
                    else if (!OsConstants.S_ISLNK(Os.lstat(current.getPath()).st_mode)) {
                        current = current.getParentFile();
                        if (current == null) throw new IllegalArgumentException();
                    } else {
                        Preconditions.fail("Failed requirement.");
                        return null;
                    }
                } else {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
            }
        }
    }

    /**
     * Copies the record's "items" object into an ordered map in the JSON key order. A record
     * without "items" throws JSONException.
     */
    public static LinkedHashMap<String, String> parseItems(JSONObject task) throws JSONException {
        JSONObject json = task.getJSONObject("items");
        SequenceIterable keys = new SequenceIterable(new SequenceAdapter(3, json.keys()));
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            items.put(key, json.getString(key));
        }
        return items;
    }

    public final void saveTask(String id, JSONObject record) throws IOException {
        // commit() writes synchronously and returns false on failure, so the record is on disk
        // before the caller's next step, or the caller gets IOException.
        if (!this.prefs.edit().putString(id, record.toString()).commit())
            throw new IOException("保存公共文件索引失败");
    }

    /**
     * Checks that uri is one of the task's outputs and still lies where the destination says.
     * Each branch requires the scheme its destination kind produces. A missing target surfaces as
     * FileNotFoundException, which deleteTask and verifySavedFiles treat as the file being gone.
     */
    public final void verifyPublicFiles(JSONObject task, Uri uri) throws ErrnoException, IOException, JSONException {
        String destination = task.getString("destination");
        Map<String, String> items = parseItems(task);
        // A URI that is not one of this record's item values fails here, so one task's record
        // cannot be used to reach another file.
        if (!items.containsValue(uri.toString())) {
            Preconditions.fail("Failed requirement.");
        } else {
            if (destination.startsWith("file:")) {
                if (!ObjectsEquality.areEqual(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
                    Preconditions.fail("Failed requirement.");
                    return;
                }
                String path = Uri.parse(destination).getPath();
                File directory = this.validateDirectory(path);
                String filename = null;
                for (Map.Entry<String, String> entry : parseItems(task).entrySet()) {
                    if (ObjectsEquality.areEqual(entry.getValue(), uri.toString())) {
                        filename = entry.getKey();
                        break;
                    }
                }
                if (filename == null)
                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                // The expected copy is "<taskId>_<filename>" in the validated folder; for example,
                // id "0123…ef" and "video.m4s" give "0123…ef_video.m4s".
                File file = new File(directory, task.getString("taskId") + "_" + filename);
                // The URI must be exactly the file URI of that expected path, not merely a file
                // somewhere in the folder.
                if (!uri.equals(Uri.fromFile(file))) {
                    Preconditions.fail("Failed requirement.");
                    return;
                }
                if (!file.exists()) throw new FileNotFoundException();
                else if (!OsConstants.S_ISLNK(Os.lstat(file.getPath()).st_mode) && file.isFile()) return;
                Preconditions.fail("Failed requirement.");
                return;
            }
            if (!destination.equals("downloads")) {
                if (!ObjectsEquality.areEqual(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
                    Preconditions.fail("Failed requirement.");
                    return;
                }
                // Read access is enough here, so a grant without write access still lets stored
                // outputs be verified.
                Uri root = this.resolveTreeUri(destination, false);
                try (Cursor cursor = this.resolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // The document must come from the tree's authority and still be a child of
                        // the granted root.
                        if (!ObjectsEquality.areEqual(uri.getAuthority(), root.getAuthority()) || !DocumentsContract.isChildDocument(this.resolver, root, uri)) {
                            Preconditions.fail("Failed requirement.");
                        }
                    } else throw new FileNotFoundException();
                }
            } else {
                if (!ObjectsEquality.areEqual(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
                    Preconditions.fail("Failed requirement.");
                    return;
                }
                // MediaStore Downloads exists only from Android Q on, and the URI must belong to
                // the media authority.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !ObjectsEquality.areEqual(uri.getAuthority(), MediaStore.AUTHORITY)) {
                    Preconditions.fail("Failed requirement.");
                    return;
                }
                try (Cursor cursor = this.resolver.query(uri, new String[]{MediaStore.Downloads.RELATIVE_PATH}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // The stored relative path pins the entry to the folder this task created,
                        // so other Downloads entries do not match.
                        if (!ObjectsEquality.areEqual(cursor.getString(0), task.getString("relativePath")))
                            throw new IllegalArgumentException("Failed requirement.");
                    } else throw new FileNotFoundException();
                }
            }
        }
    }

    /**
     * Looks up a ready record that lists the URI, re-verifies it and opens it read-only. The
     * descriptor stays owned by openLeases under the returned lease id; only its fd number is
     * handed out.
     */
    public final Map<String, Object> openFileLease(String uriString) throws IOException, JSONException, ErrnoException {
        // Scans the stored entries, after a filter, for the first record that is ready and lists
        // the exact URI string.
        Iterator iterator = new SequenceIterator(new FilteredSequence(new SequenceAdapter(1, this.prefs.getAll().entrySet()), new FilterPredicate(0)));
        JSONObject task = null;
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            JSONObject record = new JSONObject((String) entry.getValue());
            if (record.optBoolean("ready") && parseItems(record).containsValue(uriString)) {
                task = record;
                break;
            }
        }
        // A URI listed by no ready record throws SecurityException, so only finished outputs can
        // be opened.
        if (task == null) throw new SecurityException();
        Uri uri = Uri.parse(uriString);
        this.verifyPublicFiles(task, uri);
        ParcelFileDescriptor file = this.openDescriptor(uri);

        String id = UUID.randomUUID().toString();
        // The check and the put share the lock, so once closed is true the descriptor is closed
        // here rather than stored.
        synchronized (this.openLeases) {
            if (this.closed.get()) {
                file.close();
                throw new IOException("存储服务已关闭");
            }
            this.openLeases.put(id, file);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("lease", id);
        // Only the integer fd leaves this method; the descriptor stays open while openLeases holds
        // it under the lease id.
        result.put("fd", file.getFd());
        return result;
    }

    /**
     * Copies the staged files of one task into the destination and returns filename to URI. A
     * repeat call for a task already marked ready only re-checks and returns the stored URIs. A
     * record left unready is deleted with its files before a fresh copy starts. Setting cancelFlag
     * to true pauses: the next check throws and leaves the record unready.
     */
    public final LinkedHashMap<String, String> copyFilesToDestination(CallArguments arguments, AtomicBoolean cancelFlag) throws IOException, JSONException, ErrnoException {
        // Bad id or scope arguments fail here, before any storage is touched.
        String taskId = buildTaskId(arguments);
        String destination = (String) arguments.argument("destination");
        if (destination == null) throw new IllegalArgumentException();
        Map<String, String> files = (Map<String, String>) arguments.argument("files");
        if (files == null) throw new IllegalArgumentException();
        // Accepted file sets are exactly {video.m4s, audio.m4s}, {media.mp4} or {media.mkv};
        // {video.m4s} alone fails the requirement check.
        if (!ObjectsEquality.areEqual(files.keySet(), SetUtils.setOf("video.m4s", "audio.m4s")) && !ObjectsEquality.areEqual(files.keySet(), Collections.singleton("media.mp4")) && !ObjectsEquality.areEqual(files.keySet(), Collections.singleton("media.mkv"))) {
            Preconditions.fail("Failed requirement.");
            return null;
        }
        String json = this.prefs.getString(taskId, null);
        JSONObject task = json != null ? new JSONObject(json) : null;
        if (task != null) {
            // A task keeps its first destination; a call that names another one fails the
            // requirement check.
            if (!ObjectsEquality.areEqual(task.getString("destination"), destination)) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            // For a ready task nothing is copied: each stored URI is checked and opened once, then
            // the stored map is returned.
            if (task.getBoolean("ready")) {
                for (String storedUri : parseItems(task).values()) {
                    Uri uri = Uri.parse(storedUri);
                    this.verifyPublicFiles(task, uri);
                    this.openDescriptor(uri).close();
                }
                return parseItems(task);
            }
            // A record left unready from an earlier try is cleaned up with its outputs, so the
            // copy below starts from nothing.
            this.deleteTask(taskId, task);
        }
        // The destination is checked before the record is written, and a tree destination needs a
        // write grant.
        if (destination.startsWith("file:")) {
            String path = Uri.parse(destination).getPath();
            this.validateDirectory(path);
        } else if (destination.equals("downloads")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
        } else {
            this.resolveTreeUri(destination, true);
        }
        String id = (String) arguments.argument("id");
        // Environment.DIRECTORY_DOWNLOADS is "Download", giving "Download/<fixed folder>/<id>/".
        // The path is stored for every destination but only used for "downloads".
        String relativePath = Environment.DIRECTORY_DOWNLOADS + "/BiliSail/" + id + "/";
        task = new JSONObject().put("destination", destination).put("relativePath", relativePath).put("taskId", id).put("ready", false).put("items", new JSONObject());
        // The record is saved before any output exists, so an interrupted run leaves a record that
        // a later call or deleteTask can clean up.
        this.saveTask(taskId, task);

        for (Map.Entry<String, String> entry : files.entrySet()) {
            String filename = entry.getKey();
            String value = entry.getValue();
            // Cancellation is checked before each file; throwing leaves the record unready with
            // the outputs made so far listed.
            if (cancelFlag.get()) throw new IOException("保存已暂停，临时文件已保留");
            else if (!this.mediaFileNames.contains(filename)) {
                Preconditions.fail("Failed requirement.");
                return null;
            } else {
                File item = new File(value);
                // The source must be "<private dir>/…/<id>/<filename>"; its name must equal the
                // key and its parent folder's name must equal the id.
                File directory = this.activity.getDir("flutter", Context.MODE_PRIVATE).getAbsoluteFile();
                File itemParent = item.getParentFile();
                // The separator suffix keeps a sibling folder whose name starts with the private
                // dir's name from passing the prefix test.
                if (!ObjectsEquality.areEqual(item.getName(), filename) || !ObjectsEquality.areEqual(itemParent != null ? itemParent.getName() : null, id) || !item.getAbsolutePath().startsWith(directory.getPath() + File.separator)) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                } else {
                    String absolute = item.getPath();
                    for (String segment : (List<String>) StringSplitter.split(absolute, new char[]{File.separatorChar}))
                        if (ObjectsEquality.areEqual(segment, "..") || ObjectsEquality.areEqual(segment, ".")) {
                            Preconditions.fail("Failed requirement.");
                            return null;
                        }
                    // audio.m4s maps to audio/mp4, media.mkv to video/x-matroska, and video.m4s
                    // and media.mp4 to video/mp4.
                    String mimeType = ObjectsEquality.areEqual(filename, "audio.m4s") ? "audio/mp4" : filename.endsWith("mkv") ? "video/x-matroska" : "video/mp4";
                    File file = item.getAbsoluteFile();
                    // Walks from the source up to the private dir and fails the requirement check
                    // on the first symlink. The earlier prefix check makes the private dir an
                    // ancestor, so the walk ends there.
                    while (!ObjectsEquality.areEqual(file, directory)) {
                        if (!OsConstants.S_ISLNK(Os.lstat(file.getPath()).st_mode)) {
                            file = file.getParentFile();
                            if (file == null) throw new IllegalArgumentException();
                        } else {
                            Preconditions.fail("Failed requirement.");
                            return null;
                        }
                    }

                    Uri uri;
                    if (destination.startsWith("file:")) {
                        String path = Uri.parse(destination).getPath();
                        // The record's "taskId" holds the raw 32-char id, so this name matches
                        // what verifyPublicFiles expects.
                        String copyName = task.getString("taskId") + "_" + filename;
                        File destinationDirectory = this.validateDirectory(path);
                        File destinationFile = new File(destinationDirectory, copyName);
                        // createNewFile fails when the name exists, so an existing file is never
                        // overwritten.
                        if (!destinationFile.createNewFile())
                            throw new IOException("目标文件已存在，请更换文件夹后重试");
                        uri = Uri.fromFile(destinationFile);
                    } else if (destination.equals("downloads")) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                        values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                        values.put(MediaStore.Downloads.RELATIVE_PATH, task.getString("relativePath"));
                        // IS_PENDING 1 keeps the entry unpublished until every file is written and
                        // the flag is cleared at the end.
                        values.put(MediaStore.Downloads.IS_PENDING, 1);
                        uri = this.resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        if (uri == null) throw new IOException("无法创建下载文件");
                    } else {
                        Uri root = this.resolveTreeUri(destination, true);
                        uri = DocumentsContract.createDocument(this.resolver, root, mimeType, id + "_" + filename);
                        if (uri == null) throw new IOException("无法创建下载文件");
                    }

                    // The URI is recorded and saved before any byte is written, so a failed copy
                    // still leaves a record of the output to delete.
                    task.getJSONObject("items").put(filename, uri.toString());
                    this.saveTask(taskId, task);
                    this.verifyPublicFiles(task, uri);
                    try (
                            FileInputStream inputStream = new FileInputStream(item)
                    ) {
                        // A file destination is written through a plain FileOutputStream; a
                        // content URI is opened in "w" mode.
                        try (OutputStream outputStream = ObjectsEquality.areEqual(uri.getScheme(), ContentResolver.SCHEME_FILE) ? new FileOutputStream(new File(Objects.requireNonNull(uri.getPath()))) : this.resolver.openOutputStream(uri, "w")) {
                            if (outputStream == null) throw new IOException("无法写入下载位置");
                            else {
                                // Opening for reading before copying makes sure the output can be
                                // read back; for a content URI it also checks that the descriptor
                                // can seek.
                                this.openDescriptor(uri).close();
                                // 262144 bytes is a 256 KiB copy buffer.
                                byte[] bytes = new byte[262144];
                                while (true) {
                                    // Cancellation is checked before each chunk, so a pause stops
                                    // within one buffer and keeps the partial output recorded.
                                    if (!cancelFlag.get()) {
                                        int size = inputStream.read(bytes);
                                        if (size >= 0) {
                                            outputStream.write(bytes, 0, size);
                                        } else {
                                            outputStream.flush();
                                            // For file outputs, sync forces the data to storage
                                            // before the task can be marked ready.
                                            if (outputStream instanceof FileOutputStream)
                                                ((FileOutputStream) outputStream).getFD().sync();
                                            break;
                                        }
                                    } else throw new IOException("保存已暂停，临时文件已保留");
                                }
                            }
                        }
                    }
                    this.openDescriptor(uri).close();
                }
            }
        }
        // A cancel that arrives after the last chunk is still honored before anything is
        // published.
        if (cancelFlag.get()) throw new IOException("保存已暂停，临时文件已保留");
        if (destination.equals("downloads")) {
            for (String storedUri : parseItems(task).values()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                // Clearing IS_PENDING must update exactly one row; any other count throws
                // IOException.
                if (this.resolver.update(Uri.parse(storedUri), values, null, null) != 1)
                    throw new IOException("公开下载文件失败");
            }
        }

        // ready becomes true only after every file is copied and published, which is what the
        // early return above relies on.
        task.put("ready", true);
        this.saveTask(taskId, task);
        return parseItems(task);
    }

    /**
     * Deletes each listed output, then the record. After each item it removes that item from the
     * record and saves, so a failure partway leaves only the items not yet deleted. A
     * FileNotFoundException from verification or deletion counts as already gone, but only after
     * the destination is confirmed reachable, so an offline volume throws and the record stays.
     */
    public final void deleteTask(String id, JSONObject task) throws IOException, JSONException, ErrnoException {
        for (Map.Entry<String, String> entry : parseItems(task).entrySet()) {
            String key = entry.getKey();
            Uri uri = Uri.parse(entry.getValue());
            try {
                this.verifyPublicFiles(task, uri);
                if (task.getString("destination").startsWith("file:")) {
                    String path = uri.getPath();
                    if (!new File(path).delete()) throw new IOException("删除下载文件失败");
                } else if (task.getString("destination").equals("downloads")) {
                    if (this.resolver.delete(uri, null, null) != 1)
                        throw new IOException("删除下载文件失败");
                } else if (!DocumentsContract.deleteDocument(this.resolver, uri))
                    throw new IOException("删除下载文件失败");
            } catch (FileNotFoundException e) {
                // Re-validating the destination tells a file that is really missing apart from a
                // volume that is detached.
                if (task.getString("destination").startsWith("file:"))
                    this.validateDirectory(Uri.parse(task.getString("destination")).getPath());
                else if (task.getString("destination").equals("downloads")) {
                    // For Downloads, storage must be mounted before a missing entry is accepted as
                    // gone.
                    if (!ObjectsEquality.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED))
                        throw new IOException("下载存储设备不可用，请连接后重试");
                } else this.resolveTreeUri(task.getString("destination"), false);
            }
            task.getJSONObject("items").remove(key);
            this.saveTask(id, task);
        }
        // The record key is removed only after all items are handled; a failed commit throws
        // IOException.
        if (!this.prefs.edit().remove(id).commit()) throw new IOException("保存删除结果失败");
    }

    /**
     * With a null folder it returns the storage roots, labeling the first as internal storage and
     * the others as storage devices by name. With a folder it validates it, lists its entries
     * after a filter, sorts them with a comparator and returns at most 2000.
     */
    public final Map<String, Object> listFolders(String folder) throws IOException, ErrnoException {
        if (!this.hasStoragePermission()) throw new SecurityException();
        else if (folder == null) {
            List<File> roots = getStorageRoots();
            List<Map<String, String>> folders = new ArrayList<>(CollectionUtils.sizeOrDefault(roots));
            int index = 0;
            for (File root : roots) {
                Map<String, String> builder = new LinkedHashMap<>();
                builder.put("path", root.getPath());
                builder.put("name", index == 0 ? "内部存储" : "存储设备 " + root.getName());
                folders.add(builder);
                index++;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("directory", null);
            result.put("parent", null);
            result.put("folders", folders);
            return result;
        } else {
            File directory = this.validateDirectory(folder);
            File[] files = directory.listFiles();
            // listFiles returns null when the folder cannot be read, which becomes an IOException.
            if (files == null) throw new IOException("无法读取此文件夹");
            ElementSequence source = files.length == 0 ? EmptyElementSequence.INSTANCE : new SequenceAdapter(0, files);
            FilteredSequence filtered = new FilteredSequence(source, new FilterPredicate(1));
            List sorted = CollectionsKt.sortedWith(SequenceUtils.toList((Object) filtered instanceof TakeableSequence
                    ? ((TakeableSequence) (Object) filtered).take()
                    : new SequenceWrapper(filtered)), new FolderComparator(0));
            // truncated is true only above 2000; exactly 2000 entries are all shown with truncated
            // false.
            boolean truncated = sorted.size() > 2000;
            Map<String, String> directoryInfo = new LinkedHashMap<>();
            directoryInfo.put("path", directory.getPath());
            directoryInfo.put("name", directory.getName());
            // At most the first 2000 folders are returned
            List shown;
            if (2000 < sorted.size()) {
                ArrayList<Object> firstItems = new ArrayList<>(2000);
                shown = firstItems;
                int count = 0;
                for (Object item : sorted) {
                    firstItems.add(item);
                    if (++count == 2000) break;
                }
                int size = shown.size();
                if (size == 0) shown = EmptyElementList.INSTANCE;
                else if (size == 1) shown = ListUtils.listOf(shown.get(0));
            } else {
                shown = CollectionsKt.toList(sorted);
            }
            List<Map<String, String>> folders = new ArrayList<>(CollectionUtils.sizeOrDefault(shown));
            for (Object shownItem : shown) {
                File item = (File) shownItem;
                Map<String, String> builder = new LinkedHashMap<>();
                builder.put("path", item.getPath());
                builder.put("name", item.getName());
                folders.add(builder);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("directory", directoryInfo);
            // parent is null when the folder is a root, so browsing cannot climb above a root.
            result.put("parent", this.getStorageRoots().contains(directory) ? null : directory.getParent());
            result.put("folders", folders);
            result.put("truncated", truncated);
            return result;
        }
    }

    /**
     * Returns a read-only descriptor that the caller must close or hand on. A file URI is opened
     * directly. For a content URI, a CancelTask holding the signal is posted to run after 15
     * seconds; it is removed in the finally block whether the open succeeds or throws.
     */
    public final ParcelFileDescriptor openDescriptor(Uri uri) throws IOException {
        ParcelFileDescriptor file;
        if (ObjectsEquality.areEqual(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
            file = ParcelFileDescriptor.open(new File(Objects.requireNonNull(uri.getPath())), ParcelFileDescriptor.MODE_READ_ONLY);
            return file;
        } else {
            CancellationSignal signal = new CancellationSignal();
            Runnable cancel = new CancelTask(7, signal);
            this.mainHandler.postDelayed(cancel, 15000L);
            try {
                file = this.resolver.openFileDescriptor(uri, "r", signal);
                // A null descriptor becomes FileNotFoundException, so callers treat it as a
                // missing file.
                if (file == null) throw new FileNotFoundException();
            } finally {
                this.mainHandler.removeCallbacks(cancel);
            }
            // Descriptors that cannot seek are rejected
            try {
                // A zero-offset SEEK_CUR probe does not move the position. If it fails, the
                // descriptor is closed before throwing UnsupportedOperationException.
                Os.lseek(file.getFileDescriptor(), 0L, OsConstants.SEEK_CUR);
                return file;
            } catch (Exception e) {
                file.close();
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Confirms that a finished task still matches what the caller holds. The record must exist and
     * be ready, the destination must be equal, and the caller's "uris" map must equal the stored
     * items regardless of order. Then each URI is verified and opened once.
     */
    public final void verifySavedFiles(CallArguments arguments) throws IOException, JSONException, ErrnoException {
        String taskId = buildTaskId(arguments);
        JSONObject task = null;
        String json = this.prefs.getString(taskId, null);
        if (json != null) {
            task = new JSONObject(json);
        }
        if (task == null) throw new IllegalArgumentException();
        if (task.getBoolean("ready") && ObjectsEquality.areEqual(task.getString("destination"), arguments.argument("destination"))) {
            LinkedHashMap<String, String> items = parseItems(task);
            if (items.equals(arguments.argument("uris"))) {
                for (Map.Entry<String, String> entry : items.entrySet()) {
                    String key = entry.getKey();
                    Uri uri = Uri.parse(entry.getValue());
                    try {
                        this.verifyPublicFiles(task, uri);
                        this.openDescriptor(uri).close();
                    } catch (FileNotFoundException e) {
                        // A missing output is reported as a missing audio file when the key is
                        // audio.m4s and as a missing video file otherwise.
                        throw new IOException(ObjectsEquality.areEqual(key, "audio.m4s")
                                ? "公共音频文件不存在或设备已离线"
                                : "公共视频文件不存在或设备已离线");
                    }
                }
                return;
            }
            Preconditions.fail("Failed requirement.");
            return;
        }
        Preconditions.fail("Failed requirement.");
    }
}
