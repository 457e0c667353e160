/*
 * Dismiss listener for a history dialog. For every action code, dismissal clears the shared busy
 * flag and removes the dialog from the activity's openDialogs collection.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solnorel.balance.HistoryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HistoryDialogDismissListener implements DialogInterface.OnDismissListener {
    public final int action;

    public final HistoryActivity activity;

    /**
     * Shared flag; clearing it here is visible to any other code holding the same AtomicBoolean.
     */
    public final AtomicBoolean busy;

    public final AlertDialog dialog;

    public HistoryDialogDismissListener(HistoryActivity activity, AtomicBoolean busy, AlertDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.busy = busy;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Cases 0 and 1 and every other value run the same two steps, so the action code does not
        // change the outcome.
        switch (action) {
            case 1: {
                busy.set(false);
                activity.openDialogs.remove(dialog);
                break;
            }
            default: {
                busy.set(false);
                activity.openDialogs.remove(dialog);
                break;
            }
            case 0: {
                busy.set(false);
                activity.openDialogs.remove(dialog);
                break;
            }
        }
    }
}
