package unnamed;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

/** Stands in for AndroidX's InputContentInfoCompat over the platform's InputContentInfo. */
public final class ContentInfoSource {
   /**
    * Needs the platform class of API 25; AndroidX also runs below it.
    */
   public final InputContentInfo info;

   public ContentInfoSource(InputContentInfo info) {
      this.info = info;
   }

   public Uri getContentUri() {
      return this.info.getContentUri();
   }

   public ClipDescription getDescription() {
      return this.info.getDescription();
   }

   public Uri getLinkUri() {
      return this.info.getLinkUri();
   }

   public void requestPermission() {
      this.info.requestPermission();
   }

   public Object unwrap() {
      return this.info;
   }
}
