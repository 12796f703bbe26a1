package unnamed;

import android.net.Uri;
import android.os.Bundle;

/** Stands in for AndroidX's ContentInfoCompat builder. */
public interface ContentInfoBuilder {
   void setLinkUri(Uri linkUri);

   void setExtras(Bundle extras);

   Object build();
}
