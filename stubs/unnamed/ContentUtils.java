package unnamed;

import android.view.ContentInfo;

/**
 * Stands in for AndroidX's ViewCompat.performReceiveContent: hands content to the view's
 * OnReceiveContentListener and answers what it did not take, null when it took all.
 */
public final class ContentUtils {
   private ContentUtils() {
   }

   public static Object commit(InputConnectionTarget target, Object content) {
      if (content instanceof ContentInfo) {
         return target.view.performReceiveContent((ContentInfo) content);
      }
      // Below API 31 the platform has no receiver, so nothing is taken.
      return content;
   }
}
