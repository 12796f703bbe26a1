package unnamed;

import android.view.View;

/** Stands in for AndroidX test's view matcher: says whether a view is of one of some classes. */
public interface ViewMatcher {
   boolean matchesAnyClass(View view);
}
