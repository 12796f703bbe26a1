package unnamed;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.inputmethod.InputContentInfo;

/**
 * Stands in for AndroidX's InputContentInfoCompat and ContentInfoCompat's API 31 builder: source is
 * what it wraps, the input method's content (as a ContentInfoSource) or the platform's builder.
 */
public final class ContentInfoWrapper implements ContentInfoBuilder {
   public final Object source;

   public ContentInfoWrapper(InputContentInfo info) {
      this.source = new ContentInfoSource(info);
   }

   public ContentInfoWrapper(ClipData clip, int source) {
      this.source = new ContentInfo.Builder(clip, source);
   }

   @Override
   public void setLinkUri(Uri linkUri) {
      ((ContentInfo.Builder) this.source).setLinkUri(linkUri);
   }

   @Override
   public void setExtras(Bundle extras) {
      ((ContentInfo.Builder) this.source).setExtras(extras);
   }

   @Override
   public Object build() {
      return ((ContentInfo.Builder) this.source).build();
   }
}
