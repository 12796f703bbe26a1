package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import dev.bilisail.bilisail.MainActivity;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
   @Test
   public void explore() throws Exception {
      File ext = ShadowEnvironment.addExternalDir("sdcard");
      System.out.println("added " + ext);
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      System.out.println("ext dir " + Environment.getExternalStorageDirectory() + " exists " + Environment.getExternalStorageDirectory().isDirectory());
      System.out.println("files dirs " + Arrays.toString(activity.getExternalFilesDirs(null)));
      System.out.println("mgr before " + Environment.isExternalStorageManager());
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
      System.out.println("mgr after " + Environment.isExternalStorageManager());
      System.out.println("roots " + activity.storage.getStorageRoots());
      System.out.println("flutter " + activity.getDir("flutter", 0));
   }
}
