/*
 * Adapts text-field edits in several screens to one TextWatcher, with kind choosing the target's
 * type and reaction. Kind 0 drives a history-entry dialog's preview and kind 1 a completion task.
 * Kind 2 enables a commitment dialog's confirm button. Higher kinds run a debounced search on a
 * HistoryActivity. target is cast to the type its kind expects, so the pair given at construction
 * must match.
 */
package app.core;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;

public final class ChangeWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public ChangeWatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private final void afterEntryTextChanged(Editable editable) {
    }

    private final void afterCommitmentTextChanged(Editable editable) {
    }

    private final void beforeEntryTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    private final void beforeCompletionTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    private final void beforeCommitmentTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    private final void beforeHistoryTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    private final void onCompletionTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    private final void onHistoryTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // After an edit, kind 0 does nothing, kind 1 reruns the completion task and kind 2
        // returns; higher kinds trigger the history search.
        switch (kind) {
            case 0:
                break;
            case 1:
                ((CompletionTask) target).run();
                break;
            // This branch has no break and falls into case 2's return.
            default: {
                HistoryActivity activity = (HistoryActivity) target;
                Handler handler = HistoryActivity.MAIN_HANDLER;
                activity.onSearchTextEdited();
                String query = editable.toString();
                // The previous pending search is removed before the new one is stored and posted,
                // so only the query typed last within the delay runs. The query text is captured
                // at this edit.
                ActionRunnable2 pending = activity.pendingSearch;
                if (pending != null) {
                    handler.removeCallbacks(pending);
                }
                // Debounces the search until typing pauses.
                handler.postDelayed(activity.pendingSearch = new ActionRunnable2(this, query, 6), 300L);
                activity.updateFilterSummary();
            }
            case 2:
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (kind) {
            case 0:
                ((HistoryEntryDialog) target).schedulePreview(240L);
                return;
            case 1:
                break;
            case 2: {
                CommitmentDialog dialog = (CommitmentDialog) target;
                // Button -1 is the positive button. It stays disabled while the dialog is saving,
                // and is otherwise enabled only when parseAmount accepts the current text with the
                // dialog's recurring flag.
                View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                boolean enabled;
                if (!dialog.saving) {
                    CommitmentsActivity activity = dialog.activity;
                    String text = charSequence.toString();
                    boolean recurring = dialog.recurring;
                    long[] intervals = CommitmentsActivity.REMINDER_OFFSETS;
                    enabled = activity.parseAmount(text, recurring) != null;
                } else {
                    enabled = false;
                }
                button.setEnabled(enabled);
                break;
            }
            default:
                return;
        }
    }
}
