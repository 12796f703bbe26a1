package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stands in for the documents provider behind a granted tree URI, which Robolectric lacks; the
 * host registers it. A document id is a path under the external storage volume, and a document
 * reached through a tree must lie inside that tree. Robolectric's resolver calls the old query and
 * hands DocumentsContract's create, delete and is-child requests to call.
 */
public class FolderDocumentsProvider extends ContentProvider {
   private static File fileOf(String documentId) throws FileNotFoundException {
      if (Arrays.asList(documentId.split("/")).contains("..")) {
         throw new FileNotFoundException(documentId);
      }
      return new File(Environment.getExternalStorageDirectory(), documentId);
   }

   /** The document id of a document URI, refused when it lies outside the URI's tree. */
   private static String documentIdOf(Uri uri) {
      String documentId = DocumentsContract.getDocumentId(uri);
      if (DocumentsContract.isTreeUri(uri)) {
         String treeId = DocumentsContract.getTreeDocumentId(uri);
         if (!documentId.equals(treeId) && !documentId.startsWith(treeId + "/")) {
            throw new SecurityException("Document " + documentId + " is not in tree " + treeId);
         }
      }
      return documentId;
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(projection);
      String documentId = documentIdOf(uri);
      try {
         File file = fileOf(documentId);
         if (file.exists()) {
            Object[] values = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
               switch (projection[index]) {
                  case Document.COLUMN_DOCUMENT_ID: values[index] = documentId; break;
                  case Document.COLUMN_DISPLAY_NAME: values[index] = file.getName(); break;
                  case Document.COLUMN_SIZE: values[index] = file.length(); break;
                  // Every other column, MIME type and flags among them, stays null, unlike
                  // Android's external storage provider, which fills them in.
                  default: values[index] = null;
               }
            }
            cursor.addRow(values);
         }
      } catch (FileNotFoundException e) {
         // an empty cursor: no such document
      }
      return cursor;
   }

   @Override
   public Bundle call(String method, String arg, Bundle extras) {
      Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
      String documentId = documentIdOf(uri);
      Bundle out = new Bundle();
      try {
         switch (method) {
            case DocumentsContract.METHOD_CREATE_DOCUMENT: {
               // The MIME type in extras is ignored and a plain file is always made, failing if
               // the name is taken, unlike Android's external storage provider, which makes a
               // folder for the directory type and adds a numbered suffix to a taken name.
               String childId = documentId + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
               if (!fileOf(childId).createNewFile()) {
                  throw new IllegalStateException("Document exists: " + childId);
               }
               out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, childId));
               return out;
            }
            case DocumentsContract.METHOD_DELETE_DOCUMENT:
               if (!fileOf(documentId).delete()) {
                  throw new IllegalStateException("Cannot delete " + documentId);
               }
               return out;
            case DocumentsContract.METHOD_IS_CHILD_DOCUMENT: {
               String childId = documentIdOf(extras.getParcelable(DocumentsContract.EXTRA_TARGET_URI, Uri.class));
               out.putBoolean(DocumentsContract.EXTRA_RESULT, childId.startsWith(documentId + "/"));
               return out;
            }
            default:
               throw new UnsupportedOperationException("Unsupported call: " + method);
         }
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(fileOf(documentIdOf(uri)), ParcelFileDescriptor.parseMode(mode));
   }

   @Override
   public String getType(Uri uri) {
      // Always null, unlike Android's DocumentsProvider, which reports the document's
      // COLUMN_MIME_TYPE.
      return null;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException("Documents are created through call");
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException("Documents are not updated");
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException("Documents are deleted through call");
   }
}
