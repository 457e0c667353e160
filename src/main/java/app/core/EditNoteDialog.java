/*
 * Builds and shows the note editing dialog once a background load finishes, replacing the loading
 * dialog. run first checks that the request is still current, that waiting was not abandoned and
 * that the loading dialog is still up; if any check fails, the result is ignored. The editor holds
 * a multiline note field, a row of current tag chips, a tag entry row, up to 20 suggested tag
 * chips and a clear button, all working on one copied tag list. The dialog, inputs, error label,
 * tag list and two shared flags are handed to NoteDialogShowListener when the dialog shows.
 */
package app.core;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EditNoteDialog implements Runnable{
    public final HistoryActivity activity;
    /**
     * Compared through isCurrentRequest, so that a newer request makes this result obsolete.
     */
    public final int requestToken;
    public final AtomicBoolean keepWaiting;
    public final AlertDialog loadingDialog;
    /**
     * Null means the note could not be loaded; run then shows a toast and opens no editor.
     */
    public final List tags;
    public final LedgerEntry entry;
    public final String noteText;
    /**
     * Existing tags offered as one-tap suggestions; only the first 20 are shown.
     */
    public final List suggestedTags;
    public EditNoteDialog(final HistoryActivity activity, final int requestToken, final AtomicBoolean keepWaiting, final AlertDialog dialog, final ArrayList index, final LedgerEntry entry, final String noteText, final List untaggedItems) { this.activity = activity; this.requestToken = requestToken; this.keepWaiting = keepWaiting; this.loadingDialog = dialog; this.tags = index; this.entry = entry; this.noteText = noteText; this.suggestedTags = untaggedItems; }

    @Override
    public final void run() {
        // All three conditions must hold; if any fails, the loading dialog is left as it is and
        // nothing else happens.
        if (activity.isCurrentRequest(this.requestToken) && this.keepWaiting.get() && this.loadingDialog.isShowing()) {
            // The loading dialog is dismissed before the null check, so a failed load still closes
            // it.
            this.loadingDialog.dismiss();
            final List index = this.tags;
            if (index == null) {
                Toast.makeText(activity, R.string.note_load_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            final List untaggedItems = this.suggestedTags;
            final EditText input = new EditText(activity);
            input.setSingleLine(false);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setHorizontallyScrolling(false);
            input.setGravity(Gravity.TOP | Gravity.START);
            input.setHint(activity.getString(R.string.note_edit_hint));
            input.setTextColor(activity.textColor);
            input.setHintTextColor(activity.secondaryTextColor);
            // A null note starts the field empty, and the cursor is then placed after the last
            // character.
            input.setText(noteText != null ? noteText : "");
            input.setSelection(input.getText().length());
            // Every tag action below edits this copy, so the loaded list passed in stays
            // unchanged.
            final ArrayList mutableTags = new ArrayList<String>(index);
            final LinearLayout chipList = new LinearLayout(activity);
            chipList.setGravity(Gravity.CENTER_VERTICAL);
            chipList.setHorizontalScrollBarEnabled(true);
            chipList.setScrollbarFadingEnabled(true);
            chipList.setPadding(0, activity.dp(2.0f), 0, activity.dp(2.0f));
            final HorizontalScrollView chipScroll = new HorizontalScrollView(activity);
            chipScroll.setHorizontalScrollBarEnabled(false);
            chipScroll.addView(chipList, new FrameLayout.LayoutParams(-2, -1));
            final EditText tagInput = new EditText(activity);
            tagInput.setSingleLine(true);
            tagInput.setHint(activity.getString(R.string.tag_add_hint));
            tagInput.setTextColor(activity.textColor);
            tagInput.setHintTextColor(activity.secondaryTextColor);
            tagInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            tagInput.setPadding(activity.dp(2.0f), activity.dp(6.0f), activity.dp(2.0f), activity.dp(6.0f));
            final TextView addTagButton = activity.createLabel(activity.getString(R.string.tag_add), 13.0f, activity.accentColor, ContextHelper.typeface(activity));
            addTagButton.setGravity(Gravity.CENTER);
            addTagButton.setPadding(activity.dp(10.0f), activity.dp(6.0f), activity.dp(10.0f), activity.dp(6.0f));
            addTagButton.setBackground(activity.pressable(activity.roundedBackground(activity.surfaceColor, 10.0f)));
            addTagButton.setClickable(true);
            addTagButton.setFocusable(true);
            final TextView clearTagsButton = activity.createLabel(activity.getString(R.string.tag_clear), 12.0f, activity.secondaryTextColor, ContextHelper.typeface(activity));
            clearTagsButton.setPadding(0, activity.dp(7.0f), 0, activity.dp(7.0f));
            clearTagsButton.setClickable(true);
            clearTagsButton.setFocusable(true);
            // The clear and add handlers share mutableTags, chipList and clearTagsButton, so each
            // change can redraw the same chip row.
            clearTagsButton.setOnClickListener(new MultiClickListener(activity, mutableTags, chipList, clearTagsButton, 2));
            // One DialogSetupTask serves both the add button and the keyboard action on the tag
            // field, so both paths run the same handler.
            final DialogSetupTask addTagListener = new DialogSetupTask(activity, tagInput, mutableTags, chipList, clearTagsButton, 2);
            addTagButton.setOnClickListener(new CheckToggleListener(addTagListener, 1));
            tagInput.setOnEditorActionListener(new EditorActionHandler(addTagListener, 1));
            final LinearLayout addTagRow = new LinearLayout(activity);
            addTagRow.setGravity(Gravity.CENTER_VERTICAL);
            addTagRow.addView(tagInput, new LinearLayout.LayoutParams(0, -2, 1.0f));
            addTagRow.addView(addTagButton, new LinearLayout.LayoutParams(-2, -2));
            final LinearLayout existingTags = new LinearLayout(activity);
            existingTags.setGravity(Gravity.CENTER_VERTICAL);
            existingTags.setHorizontalScrollBarEnabled(true);
            final HorizontalScrollView existingScroll = new HorizontalScrollView(activity);
            existingScroll.setHorizontalScrollBarEnabled(false);
            existingScroll.addView(existingTags, new FrameLayout.LayoutParams(-2, -1));
            // Caps the suggestions: 35 candidates give 20 chips and 3 give 3. With none, the
            // suggestion heading and scroll row are left out of the layout.
            final int suggestedTagCount = Math.min(20, untaggedItems.size());
            for (int i = 0; i < suggestedTagCount; i++) {
                final String tag = (String) untaggedItems.get(i);
                final TextView existingTagButton = activity.createLabel(UiUtils.concat("#", tag), 11.0f, activity.secondaryTextColor, ContextHelper.typeface(activity));
                existingTagButton.setPadding(activity.dp(8.0f), activity.dp(4.0f), activity.dp(8.0f), activity.dp(4.0f));
                existingTagButton.setBackground(activity.roundedBackground(activity.surfaceColor, 9.0f));
                existingTagButton.setClickable(true);
                existingTagButton.setFocusable(true);
                existingTagButton.setContentDescription(activity.getString(R.string.tag_add_existing, tag));
                // Each chip adds its tag to mutableTags unless it is already there, then redraws
                // chipList with the clear button as the status view.
                existingTagButton.setOnClickListener(new FilterClickListener3(activity, mutableTags, tag, chipList, clearTagsButton));
                final LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
                chipParams.setMarginEnd(activity.dp(6.0f));
                existingTags.addView(existingTagButton, chipParams);
            }

            final LinearLayout content = UiUtils.newLinearLayout(activity, 1);
            content.setPadding(activity.dp(20.0f), activity.dp(10.0f), activity.dp(20.0f), 0);
            content.addView(input);
            // The error label starts empty and hidden and is passed to the show listener together
            // with the content view.
            final TextView tagError = activity.createLabel("", 12.0f, activity.secondaryTextColor, null);
            tagError.setVisibility(View.GONE);
            tagError.setAccessibilityLiveRegion(2);
            content.addView(tagError, activity.marginParams(0, 4, 0, 4));
            final TextView tagLabel = activity.createLabel(activity.getString(R.string.tag_label), 13.0f, activity.secondaryTextColor, ContextHelper.typeface(activity));
            content.addView(tagLabel, activity.marginParams(0, 8, 0, 2));
            content.addView(chipScroll, new LinearLayout.LayoutParams(-1, activity.dp(38.0f)));
            content.addView(addTagRow, activity.marginParams(0, 2, 0, 0));
            if (suggestedTagCount > 0) {
                content.addView(activity.createLabel(activity.getString(R.string.tag_existing), 11.0f, activity.secondaryTextColor, null), activity.marginParams(0, 6, 0, 0));
                content.addView(existingScroll, new LinearLayout.LayoutParams(-1, activity.dp(34.0f)));
            }

            content.addView(clearTagsButton, activity.marginParams(0, 2, 0, 0));
            // Draws the initial chips from the copied list before the dialog appears.
            activity.renderList(chipList, mutableTags, clearTagsButton);
            final boolean hasNote = noteText != null && !noteText.isEmpty();
            // The buttons get null listeners, so no click handler is attached here; the dialog and
            // its inputs go to the show listener set below.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.note_edit_title)).setView(content).setPositiveButton(activity.getString(R.string.note_save), null).setNegativeButton(activity.getString(R.string.lock_cancel), null);
            // The clear button exists only when a non-empty note was loaded.
            if (hasNote) { builder.setNeutralButton(activity.getString(R.string.note_clear), null); }
            final AlertDialog noteDialog = builder.create();
            // active starts true and pending false. Both are shared with the show listener, and
            // active is also given to watchDialog.
            final AtomicBoolean active = new AtomicBoolean(true);
            final AtomicBoolean pending = new AtomicBoolean(false);
            noteDialog.setOnShowListener(new NoteDialogShowListener(addTagListener, entry, noteDialog, input, content, tagError, activity, mutableTags, active, pending));
            activity.showDialog(noteDialog);
            activity.watchDialog(noteDialog, active);
        }
    }
}
