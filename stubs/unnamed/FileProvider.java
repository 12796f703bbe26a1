package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for AndroidX's FileProvider, limited to the app's cache directory: a content URI for a
 * cached file, so that other apps can read it.
 */
public class FileProvider extends ContentProvider {
   public static Uri getUriForFile(Context context, String authority, File file) {
      String cache = context.getCacheDir().getAbsolutePath() + "/";
      String path = file.getAbsolutePath();
      if (!path.startsWith(cache)) {
         throw new IllegalArgumentException("Not in the cache directory: " + file);
      }
      return new Uri.Builder().scheme("content").authority(authority).path(path.substring(cache.length())).build();
   }

   private File fileFor(Uri uri) throws FileNotFoundException {
      File file = new File(getContext().getCacheDir(), uri.getPath());
      if (uri.getPathSegments().contains("..") || !file.isFile()) {
         throw new FileNotFoundException(uri.toString());
      }
      return file;
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public String getType(Uri uri) {
      String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getLastPathSegment());
      String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      return type != null ? type : "application/octet-stream";
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Ignores projection, always giving both columns, unlike AndroidX, which gives only those
      // requested.
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      try {
         File file = fileFor(uri);
         cursor.addRow(new Object[]{file.getName(), file.length()});
      } catch (FileNotFoundException e) {
         // an empty cursor: no such file
      }
      return cursor;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Ignores mode and always opens read-only, unlike AndroidX, which honours the mode.
      return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException("No external inserts");
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException("No external updates");
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      // Throws, unlike AndroidX, whose delete removes the file and returns 1, or 0 if that fails.
      throw new UnsupportedOperationException("No external deletes");
   }
}
