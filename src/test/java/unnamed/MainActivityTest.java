package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dev.bilisail.bilisail.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   @Test
   public void startsAndAnswersOnTheStorageChannel() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      List<Object> answers = new ArrayList<>();
      activity.messenger.send("dev.bilisail/download_storage", new CallArguments("hasDestination", null), new EventSink() {
         public void success(Object result) { answers.add(result); }
         public void error(String code, String message, Object details) { answers.add(code); }
         public void notImplemented() { answers.add("not implemented"); }
      });
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(List.of(false), answers);
   }
}
