/*
 * Finishes an asynchronous note load for a history row on the UI thread. It drops the result
 * unless it still belongs to the current selection and loading dialog. Otherwise it opens a note
 * editor, shows a load-failure toast or does nothing. The busy flag and loading dialog are shared
 * with the code that started the load. The editor dialog shares two AtomicBooleans among its show,
 * window-attach and dismiss listeners.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NoteDialogTask implements Runnable {
    public final HistoryActivity activity;
    public final int selectionStart;
    public final int selectionEnd;
    public final AtomicBoolean busy;
    public final AlertDialog loadingDialog;
    public final boolean editable;
    public final BalanceSnapshot residual;
    public final String note;
    public final RuntimeException error;

    public NoteDialogTask(HistoryActivity activity, int selectionStart, int selectionEnd, AtomicBoolean busy, AlertDialog loadingDialog, boolean editable, BalanceSnapshot residual, String note, RuntimeException error) {
        this.activity = activity;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        this.busy = busy;
        this.loadingDialog = loadingDialog;
        this.editable = editable;
        this.residual = residual;
        this.note = note;
        this.error = error;
    }


    @Override
    public final void run() {
        // Stale results are ignored. The selection bounds must equal the activity's active ones,
        // the busy flag must still be set and the loading dialog must still be showing. A newer
        // load or a closed dialog makes this run a no-op.
        if (selectionStart == activity.activeSelectionStart && selectionEnd == activity.activeSelectionEnd
                && activity.uiActive
                && busy.get() && loadingDialog.isShowing()
                && !activity.isDestroyed() && !activity.isFinishing()) {
            int zero = 0;
            // Busy is cleared and the loading dialog dismissed only after the guard passes, so a
            // stale task never closes a newer load's dialog.
            busy.set(false);
            loadingDialog.dismiss();
            // While LockManager.locked is set, the loaded note is dropped and neither a dialog nor
            // a toast appears.
            if (LockManager.locked) {
            } else if (editable && (!residual.isSavedZamin() || note != null)) {
                EditText text = new EditText(activity);
                text.setSingleLine(false);
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                text.setHorizontallyScrolling(false);
                text.setGravity(Gravity.TOP | Gravity.START);
                if (!residual.isSavedZamin()) {
                    text.setHint(activity.getString(R.string.residual_note_hint));
                }
                text.setTextColor(activity.textColor);
                text.setHintTextColor(activity.secondaryTextColor);
                // A null note becomes empty text, and the cursor is placed after the last
                // character so typing appends.
                text.setText(note == null ? "" : note);
                text.setSelection(text.getText().length());
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity.dp(20.0F), activity.dp(10.0F),
                        activity.dp(20.0F), 0);
                // Saved residuals show their start-to-end time range above the editor instead of
                // the hint.
                if (residual.isSavedZamin()) {
                    layout.addView(activity.createLabel(
                            activity.getString(R.string.residual_saved_zamin_range, UiFactory.formatDateTime(activity, residual.fromDate), UiFactory.formatDateTime(activity, residual.toDate)),
                            13.0F,
                            activity.secondaryTextColor,
                            null));
                }
                layout.addView(text);
                // The clear button is offered only for a non-empty note: null or "" gives 0 and no
                // neutral button.
                int noteFlag = note != null && !note.isEmpty() ? 1 : zero;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(residual.isSavedZamin() ? activity.getString(R.string.residual_saved_zamin_note)
                                : activity.getString(R.string.residual_note_title,
                                activity.amountText(residual.amount)))
                        .setView(layout)
                        .setPositiveButton(activity.getString(R.string.note_save), null)
                        .setNegativeButton(activity.getString(R.string.lock_cancel), null);
                if (noteFlag != 0) {
                    builder.setNeutralButton(activity.getString(R.string.note_clear), null);
                }
                AlertDialog dialog = builder.create();
                // shown starts true and dismissed false. The same flag objects go to the show
                // listener and the decor-view attach listener, and shown also goes to the dismiss
                // listener, so all of them see one shared state.
                AtomicBoolean shown = new AtomicBoolean(true);
                AtomicBoolean dismissed = new AtomicBoolean();
                // The show listener is installed before showDialog, so it is in place when the
                // dialog first appears.
                dialog.setOnShowListener(new HistoryDialogShowListener(activity, dialog, text, residual, shown, dismissed));
                activity.showDialog(dialog);
                dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new WindowAttachListener(shown, 3));
                dialog.setOnDismissListener(new HistoryDialogDismissListener(activity, shown, dialog, 0));
            } else if (error != null || editable) {
                Toast.makeText(activity, R.string.note_load_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
