package unnamed;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for Android's MediaStore Downloads collection (authority "media"), which Robolectric
 * lacks; the host registers it. Rows are kept in memory, each one a file at its RELATIVE_PATH and
 * DISPLAY_NAME on the external storage volume.
 */
public class FolderMediaStore extends ContentProvider {
   private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
   private final AtomicLong nextId = new AtomicLong(1);

   private static File fileOf(ContentValues row) {
      String relativePath = row.getAsString(MediaStore.Downloads.RELATIVE_PATH);
      if (relativePath == null || relativePath.contains("..")) {
         throw new IllegalArgumentException("Bad relative path: " + relativePath);
      }
      return new File(new File(Environment.getExternalStorageDirectory(), relativePath), row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
   }

   private ContentValues rowOf(Uri uri) {
      return this.rows.get(ContentUris.parseId(uri));
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      if (!uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) {
         throw new UnsupportedOperationException("Only the Downloads collection: " + uri);
      }
      ContentValues row = new ContentValues(values);
      File file = fileOf(row);
      try {
         file.getParentFile().mkdirs();
         if (!file.createNewFile()) {
            // A name already taken gives null here, unlike MediaStore, which picks a unique name
            // by adding a number.
            return null;
         }
      } catch (IOException e) {
         return null;
      }
      long id = this.nextId.getAndIncrement();
      this.rows.put(id, row);
      return ContentUris.withAppendedId(uri, id);
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(projection);
      ContentValues row = rowOf(uri);
      if (row != null) {
         Object[] values = new Object[projection.length];
         for (int index = 0; index < projection.length; index++) {
            // Only columns put in by insert or update have values, so _ID and SIZE come back null,
            // unlike MediaStore.
            values[index] = row.get(projection[index]);
         }
         cursor.addRow(values);
      }
      return cursor;
   }

   @Override
   public String getType(Uri uri) {
      ContentValues row = rowOf(uri);
      return row == null ? null : row.getAsString(MediaStore.Downloads.MIME_TYPE);
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      ContentValues row = rowOf(uri);
      if (row == null) {
         return 0;
      }
      // The file stays where it is, unlike MediaStore, which moves it when DISPLAY_NAME or
      // RELATIVE_PATH change.
      row.putAll(values);
      return 1;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      ContentValues row = this.rows.remove(ContentUris.parseId(uri));
      if (row == null) {
         return 0;
      }
      fileOf(row).delete();
      return 1;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      ContentValues row = rowOf(uri);
      if (row == null) {
         throw new FileNotFoundException(uri.toString());
      }
      return ParcelFileDescriptor.open(fileOf(row), ParcelFileDescriptor.parseMode(mode));
   }
}
