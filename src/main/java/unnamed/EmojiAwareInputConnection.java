/*
 * Wraps an editor's input connection so that, when the emoji support singleton exists and reports
 * load state 1, the editor info's extras carry the emoji metadata version and a replace-all flag
 * of false. Both delete requests from the keyboard go to the delete helper first, and reach the
 * wrapped connection only when the helper reports it did not handle them.
 */
package unnamed;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

public final class EmojiAwareInputConnection extends InputConnectionWrapper
{
    public final TextView textView;
    public final DeleteHelper deleteHelper;

    public EmojiAwareInputConnection(EditorInfo editorInfo, InputConnection target, TextView textView)
    {
        // The false flag makes the wrapper non-mutable, so its target stays the connection given
        // here.
        super(target, false);

        this.deleteHelper = new DeleteHelper(25);
        this.textView = textView;

        if (EmojiSupport.instance != null)
        {
            final EmojiSupport compat = EmojiSupport.get();

            // Any other load state, or a null editor info, leaves the extras untouched.
            if (compat.getLoadState() == 1 && editorInfo != null)
            {
                if (editorInfo.extras == null)
                {
                    // if editorInfo has no extras, just create a new bundle
                    editorInfo.extras = new Bundle();
                }

                // put the emoji metadata version into the editor info extras

                EmojiCompatState state = compat.state;
                final BaseBundle extras = editorInfo.extras;

                final MetadataTable table = state.reader.table;

                // A zero offset means the table has no entry in that slot, so the version written
                // is 0; otherwise the int is read at base plus offset.
                int offset = table.offset(4);

                extras.putInt("android.support.text.emoji.emojiCompat_metadataVersion", offset != 0 ? table.buffer.getInt(offset + table.base) : 0);

                editorInfo.extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int leftLength, int rightLength)
    {
        Editable editableText = this.textView.getEditableText();
        // The `||` short-circuits, so the wrapped connection is asked only when the helper returns
        // false.
        return DeleteHelper.deleteSurrounding(this, editableText, leftLength, rightLength, false) || super.deleteSurroundingText(leftLength, rightLength);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int leftLength, int rightLength)
    {
        Editable editableText = this.textView.getEditableText();
        // Same fallback as above, with the final true telling the helper the lengths count code
        // points rather than chars.
        return DeleteHelper.deleteSurrounding(this, editableText, leftLength, rightLength, true) || super.deleteSurroundingTextInCodePoints(leftLength, rightLength);
    }
}
