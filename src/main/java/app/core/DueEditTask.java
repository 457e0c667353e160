/*
 * Runs one step of the due-edit flow for a `CommitmentDialog`, chosen by `action`. Action 0 does
 * the lookup and hands the result to the UI thread. Actions 1 and 2 and the default case run there
 * to dismiss the dialog, report a load failure or report a save failure.
 */
package app.core;

import android.widget.Toast;

import com.solnorel.balance.R;

public final class DueEditTask implements Runnable {
    public final int action;
    public final CommitmentDialog dialog;

    public DueEditTask(CommitmentDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                try {
                    CalendarConverter account;
                    synchronized (CashLock.class) {
                        // The check and the lookup run under the same monitor. Returning from
                        // inside the block releases it.
                        if (!dialog.canSave()) {
                            dialog.activity.runOnUiThread(new DueEditTask(dialog, 1));
                            return;
                        }
                        account = dialog.findAccount();
                    }
                    // The reload and the UI hand-off run outside the lock. A missing account
                    // reloads instead of opening the editor.
                    if (account == null) dialog.reload(false);
                    else dialog.activity.runOnUiThread(new ActionRunnable2(dialog, account, 1));
                } catch (Exception unavailable) {
                    dialog.activity.runOnUiThread(new DueEditTask(dialog, 2));
                }
                break;
            case 1:
                dialog.dismiss();
                break;
            case 2:
                // Skipped if the dialog is no longer active, so no toast shows for a dialog that
                // has already gone.
                if (dialog.isActive()) {
                    dialog.dismiss();
                    Toast.makeText(dialog.activity,
                            R.string.commitments_edit_due_load_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            // Every action other than 0 to 2 is the save-failure path. It re-enables the form
            // rather than dismissing it.
            default:
                if (dialog.isActive()) {
                    dialog.setSaving(false);
                    Toast.makeText(dialog.activity,
                            R.string.commitments_edit_due_save_failed, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
