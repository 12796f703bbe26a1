package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.style.ReplacementSpan;
import android.view.inputmethod.InputConnection;

/**
 * Stands in for AndroidX emoji2's delete helper: a deletion next to the cursor that touches an
 * emoji (a replacement span) removes the whole emoji in one batch edit.
 */
public final class DeleteHelper {
   public final int kind;

   public DeleteHelper(int kind) {
      this.kind = kind;
   }

   /** True when it deleted; false leaves the deletion to the caller. */
   public static boolean deleteSurrounding(InputConnection connection, Editable text, int before, int after, boolean inCodePoints) {
      if (connection == null || text == null || before < 0 || after < 0) {
         return false;
      }
      int cursor = Selection.getSelectionStart(text);
      if (cursor == -1 || cursor != Selection.getSelectionEnd(text)) {
         return false;
      }
      int start = Math.max(cursor - before, 0);
      int end = Math.min(cursor + after, text.length());
      if (inCodePoints) {
         start = cursor;
         for (int count = 0; count < before && start > 0; count++) {
            start -= Character.charCount(Character.codePointBefore(text, start));
         }
         end = cursor;
         for (int count = 0; count < after && end < text.length(); count++) {
            end += Character.charCount(Character.codePointAt(text, end));
         }
      }
      // emoji2 looks only for its EmojiSpan; here any ReplacementSpan in the range counts as an
      // emoji.
      ReplacementSpan[] spans = text.getSpans(start, end, ReplacementSpan.class);
      if (spans.length == 0) {
         return false;
      }
      for (ReplacementSpan span : spans) {
         start = Math.min(start, text.getSpanStart(span));
         end = Math.max(end, text.getSpanEnd(span));
      }
      connection.beginBatchEdit();
      text.delete(start, end);
      connection.endBatchEdit();
      return true;
   }
}
