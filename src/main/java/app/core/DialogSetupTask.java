/*
 * Packages commitment and history dialog work as a Runnable whose kind picks the branch and how
 * the generic fields are cast. Kind 0 re-checks whether the commitment dialog can save. Kind 2
 * adds a typed tag to a list and redraws it. The default branch reads the stored tag choices, then
 * posts a kind 1 task through runOnUiThread, which stores and shows them if the dialog and
 * activity are still alive. The default and kind 1 steps form a load-then-display pair that passes
 * along the same dialog, layout and selected-tag set.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class DialogSetupTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final Object dialog;
    public final Object first;
    public final View layout;
    public final Object second;

    /**
     * Unlike the second constructor, this one takes the dialog before first and accepts any
     * Activity.
     */
    public DialogSetupTask(Activity activity, AlertDialog alertDialog, Object first, View view, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = alertDialog;
        this.first = first;
        this.layout = view;
        this.second = second;
    }

    @Override
    public final void run() {
        View layoutView = this.layout;
        Object dialogObj = this.dialog;
        Activity activityObj = this.activity;
        switch (kind) {
            case 0:
                CommitmentsActivity activity = (CommitmentsActivity) activityObj;
                AlertDialog dialog = (AlertDialog) dialogObj;
                EditText amountInput = (EditText) first;
                EditText titleInput = (EditText) layoutView;
                boolean[] negative = (boolean[]) second;
                activity.getClass();
                // Only a showing dialog's positive button is updated, using both text fields and
                // the flag in negative[0].
                if (dialog.isShowing()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(activity.isInputValid(amountInput, titleInput, negative[0]));
                }
                return;
            case 1:
                HistoryActivity historyActivity = (HistoryActivity) activityObj;
                AlertDialog tagDialog = (AlertDialog) dialogObj;
                ArrayList loadedChoices = (ArrayList) first;
                LinearLayout layout = (LinearLayout) layoutView;
                LinkedHashSet selectedTags = (LinkedHashSet) second;
                // The choices arrive after a read, so the dialog or activity may be gone by then,
                // and in that case the list is discarded.
                if (tagDialog.isShowing() && !historyActivity.isDestroyed() && !historyActivity.isFinishing()) {
                    historyActivity.tagChoices = loadedChoices;
                    historyActivity.showTagChoices(layout, loadedChoices, selectedTags, tagDialog);
                    return;
                }
                return;
            case 2:
                HistoryActivity host = (HistoryActivity) activityObj;
                EditText tagInput = (EditText) first;
                // Here the dialog slot holds the tag list and first holds the input field,
                // matching the second constructor's argument order.
                ArrayList tags = (ArrayList) dialogObj;
                LinearLayout tagList = (LinearLayout) layoutView;
                TextView clearButton = (TextView) second;
                String tag = tagInput.getText().toString().trim();
                // Blank or whitespace-only input does nothing and leaves the field as typed.
                if (!tag.isEmpty()) {
                    // A duplicate per containsTag is not added again, but the field is still
                    // cleared and the tags redrawn.
                    if (!HistoryActivity.hasTag(tags, tag)) {
                        tags.add(tag);
                    }
                    tagInput.setText("");
                    host.renderList(tagList, tags, clearButton);
                    return;
                }
                return;
            default:
                Activity owner = (HistoryActivity) activityObj;
                Context context = (Context) first;
                AlertDialog shownDialog = (AlertDialog) dialogObj;
                LinearLayout choicesLayout = (LinearLayout) layoutView;
                LinkedHashSet selected = (LinkedHashSet) second;
                // A failed read is logged and falls back to an empty list, so the dialog still
                // receives a choice list.
                List stored = Collections.EMPTY_LIST;
                try {
                    stored = BalanceStore.loadSuggestions(context);
                } catch (Exception e) {
                    Log.w("BalanceHistory", "tag choices read failed", e);
                }
                // A new ArrayList is made because kind 1 stores the list as tagChoices on the
                // activity.
                ArrayList choices = new ArrayList(stored);
                // Posts the result to the UI thread as kind 1, with the choices placed in the slot
                // that held the context.
                owner.runOnUiThread(new DialogSetupTask(owner, shownDialog, choices, choicesLayout, selected, 1));
                return;
        }
    }

    public DialogSetupTask(HistoryActivity activity, Object first, Object dialog, LinearLayout layout, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.dialog = dialog;
        this.layout = layout;
        this.second = second;
    }
}
