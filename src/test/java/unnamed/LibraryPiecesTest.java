/*
 * Tests library-level pieces one at a time, without MainActivity: emoji metadata in editor extras,
 * deletion around emoji, content committed from a keyboard, the framework's key answer, class
 * matching, executor dispatch and list iteration. Several pieces are PlatformChannelHandler
 * instances whose first argument picks the behavior. The tests build them here with kinds 3, 4 and
 * 5 and feed each the payload that kind expects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.ContentInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
   /**
    * Extras key under which the input connection publishes the metadata version; reads use -1 as
    * the default, so an absent key shows up.
    */
   static final String VERSION_KEY = "android.support.text.emoji.emojiCompat_metadataVersion";

   /** A FlatBuffers root table whose first field, when given, is the metadata version. */
   static ByteBuffer metadata(Integer version) {
      // Little-endian, the byte order FlatBuffers uses; only the version argument changes between
      // calls.
      ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
      buffer.putInt(0, 12).putShort(4, (short) (version != null ? 6 : 4)).putShort(6, (short) 8);
      buffer.putShort(8, (short) 4).putInt(12, 8).putInt(16, version != null ? version : 0);
      return buffer;
   }

   static EditorInfo connect(EditText text) {
      EditorInfo editorInfo = new EditorInfo();
      // The connection writes into the first EditorInfo, which is the one returned; the one handed
      // to onCreateInputConnection is not inspected.
      new EmojiAwareInputConnection(editorInfo, text.onCreateInputConnection(new EditorInfo()), text);
      return editorInfo;
   }

   @Test
   public void emojiMetadataVersionGoesIntoTheEditorExtras() {
      EditText text = new EditText(RuntimeEnvironment.getApplication());
      // EmojiSupport keeps the last init, so each connect below sees the buffer set just before
      // it.
      EmojiSupport.init(metadata(7));
      EditorInfo editorInfo = connect(text);
      assertEquals(7, editorInfo.extras.getInt(VERSION_KEY, -1));
      assertFalse(editorInfo.extras.getBoolean("android.support.text.emoji.emojiCompat_replaceAll", true));
      // Without a version field the extras still appear, carrying 0.
      EmojiSupport.init(metadata(null));
      assertEquals(0, connect(text).extras.getInt(VERSION_KEY, -1));
      // An empty buffer gives no metadata at all, and the extras stay null.
      EmojiSupport.init(ByteBuffer.allocate(0));
      assertNull(connect(text).extras);
   }

   @Test
   public void deletingNextToAnEmojiSpanRemovesTheWholeEmoji() {
      EditText text = new EditText(RuntimeEnvironment.getApplication());
      // Each escaped pair is one code point of two UTF-16 chars, so the text is four chars long.
      text.setText("\ud83d\ude00\ud83d\ude00");
      // The span covers chars 0 to 2, the first code point; its size and drawing don't matter
      // here.
      text.getText().setSpan(new ReplacementSpan() {
         public int getSize(Paint paint, CharSequence chars, int start, int end, Paint.FontMetricsInt metrics) { return 1; }
         public void draw(Canvas canvas, CharSequence chars, int start, int end, float x, int top, int y, int bottom, Paint paint) { }
      }, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Cursor at 4, the end of the text.
      Selection.setSelection(text.getText(), 4);
      EmojiAwareInputConnection connection = new EmojiAwareInputConnection(null, text.onCreateInputConnection(new EditorInfo()), text);
      // Deleting two chars before the cursor removes chars 2 to 4, so the first code point stays.
      assertTrue(connection.deleteSurroundingText(2, 0));
      assertEquals("\ud83d\ude00", text.getText().toString());
      text.getText().append("\ud83d\ude00");
      Selection.setSelection(text.getText(), 4);
      // This time two code points are deleted, both pairs, leaving the text empty.
      assertTrue(connection.deleteSurroundingTextInCodePoints(2, 0));
      assertEquals("", text.getText().toString());
      text.setText("abc");
      // With b selected, one char before the selection start is deleted: a goes, and the selection
      // itself stays.
      Selection.setSelection(text.getText(), 1, 2);
      assertTrue(connection.deleteSurroundingText(1, 0));
      assertEquals("bc", text.getText().toString());
   }

   static InputContentInfo content() {
      // A content URI, an image/png description and a link URI, the shape of what a keyboard
      // sends.
      return new InputContentInfo(Uri.parse("content://images/1"), new ClipDescription("image", new String[]{"image/png"}), Uri.parse("https://example.org/1"));
   }

   @Test
   public void committedContentReachesTheView() {
      View view = new View(RuntimeEnvironment.getApplication());
      List<ContentInfo> received = new ArrayList<>();
      view.setOnReceiveContentListener(new String[]{"image/*"}, (target, payload) -> {
         received.add(payload);
         return null;
      });
      // Kind 3 with an InputConnectionTarget wraps the view for committing content.
      PlatformChannelHandler handler = new PlatformChannelHandler(3, new InputConnectionTarget(view));
      Bundle extras = new Bundle();
      extras.putString("caller", "keyboard");
      // Flag 0: the payload carries the clip and the link but no INPUT_CONTENT_INFO extra.
      assertTrue(handler.commitContent(new ContentInfoWrapper(content()), 0, extras));
      ContentInfo payload = received.get(0);
      assertEquals(Uri.parse("content://images/1"), payload.getClip().getItemAt(0).getUri());
      assertEquals(Uri.parse("https://example.org/1"), payload.getLinkUri());
      assertFalse(payload.getExtras().containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"));
      // Flag 1: the payload's extras hold the InputContentInfo next to the caller's own keys,
      // while the caller's Bundle itself stays without that key.
      assertTrue(handler.commitContent(new ContentInfoWrapper(content()), 1, extras));
      assertNotNull(received.get(1).getExtras().getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", InputContentInfo.class));
      assertEquals("keyboard", received.get(1).getExtras().getString("caller"));
      assertFalse(extras.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"));
      // A view with no receive-content listener refuses the content, and null extras are accepted.
      assertFalse(new PlatformChannelHandler(3, new InputConnectionTarget(new View(RuntimeEnvironment.getApplication()))).commitContent(new ContentInfoWrapper(content()), 0, null));
   }

   @Test
   public void contentWhosePermissionFailsIsNotCommitted() throws Exception {
      InputContentInfo info = content();
      // Replaces the info's URI token with a proxy that throws SecurityException on every call, so
      // any permission request fails.
      Field token = InputContentInfo.class.getDeclaredField("mUriToken");
      token.setAccessible(true);
      token.set(info, Proxy.newProxyInstance(token.getType().getClassLoader(), new Class<?>[]{token.getType()}, (proxy, method, arguments) -> {
         throw new SecurityException("permission revoked");
      }));
      View view = new View(RuntimeEnvironment.getApplication());
      view.setOnReceiveContentListener(new String[]{"image/*"}, (target, payload) -> null);
      // With flag 1 the permission request fails, and commitContent answers false.
      assertFalse(new PlatformChannelHandler(3, new InputConnectionTarget(view)).commitContent(new ContentInfoWrapper(info), 1, null));
   }

   @Test
   public void theFrameworkKeyAnswerReachesTheResponder() throws Exception {
      List<Boolean> responses = new ArrayList<>();
      // Kind 4 holds kind 5, which holds the responder; onReply passes the framework's answer
      // down.
      PlatformChannelHandler reply = new PlatformChannelHandler(4, new PlatformChannelHandler(5, (KeyEventResponder) responses::add));
      // handled true gives true, while a null answer or one without handled gives false.
      reply.onReply(new JSONObject("{\"handled\": true}"));
      reply.onReply(null);
      reply.onReply(new JSONObject("{\"other\": 1}"));
      assertEquals(List.of(true, false, false), responses);
   }

   @Test
   public void aViewMatchesWhenItIsOfAnyGivenClass() {
      EditText text = new EditText(RuntimeEnvironment.getApplication());
      // EditText is both a View and a TextView, so either class matches.
      assertTrue(new PlatformChannelHandler(3, new Class[]{View.class, TextView.class}).matchesAnyClass(text));
      assertFalse(new PlatformChannelHandler(3, new Class[]{String.class}).matchesAnyClass(text));
      // No classes means no match.
      assertFalse(new PlatformChannelHandler(3, new Class[0]).matchesAnyClass(text));
   }

   @Test
   public void executorDispatcherRunsBlocksOnItsExecutorAndClosesIt() throws Exception {
      ExecutorService executor = Executors.newSingleThreadExecutor();
      ExecutorDispatcher dispatcher = new ExecutorDispatcher(executor);
      CountDownLatch ran = new CountDownLatch(1);
      // The block runs on the executor's thread; the latch waits at most five seconds.
      dispatcher.dispatch(new DispatchContext(null), ran::countDown);
      assertTrue(ran.await(5, TimeUnit.SECONDS));
      // Two dispatchers are equal when they wrap the same executor.
      assertEquals(dispatcher, new ExecutorDispatcher(executor));
      assertFalse(dispatcher.equals(new ExecutorDispatcher(Executors.newSingleThreadExecutor())));
      // close shuts the wrapped executor down.
      dispatcher.close();
      assertTrue(executor.isShutdown());
      ScheduledThreadPoolExecutor scheduled = new ScheduledThreadPoolExecutor(1);
      new ExecutorDispatcher(scheduled);
      // Wrapping a ScheduledThreadPoolExecutor turns on remove-on-cancel, so cancelled tasks leave
      // its queue.
      assertTrue(scheduled.getRemoveOnCancelPolicy());
   }

   @Test
   public void aRejectedBlockIsReportedAndStillRuns() throws Exception {
      ExecutorService executor = Executors.newSingleThreadExecutor();
      // Shut down first, so the executor rejects the block.
      executor.shutdown();
      List<Throwable> reported = new ArrayList<>();
      CountDownLatch ran = new CountDownLatch(1);
      // The DispatchContext's handler gets the rejection as a CancellationException, and the block
      // still runs.
      new ExecutorDispatcher(executor).dispatch(new DispatchContext((thread, error) -> reported.add(error)), ran::countDown);
      assertTrue(ran.await(5, TimeUnit.SECONDS));
      assertTrue(reported.get(0) instanceof CancellationException);
   }

   @Test
   public void observableListIteratesItsItemsInOrder() {
      // A null owner is accepted, and forEach walks items in insertion order.
      ObservableList list = new ObservableList(null);
      list.items.add("first");
      list.items.add("second");
      List<Object> seen = new ArrayList<>();
      list.forEach(seen::add);
      assertEquals(List.of("first", "second"), seen);
   }
}
