/*
 * Dismiss listener that removes its own dialog from the activity's openDialogs, using the stored
 * reference rather than the interface passed to onDismiss.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solnorel.balance.HistoryActivity;

public final class DismissRemover implements DialogInterface.OnDismissListener {
    public final AlertDialog dialog;
    public final HistoryActivity activity;

    public DismissRemover(HistoryActivity activity, AlertDialog alertDialog) {
        this.activity = activity;
        this.dialog = alertDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        this.activity.openDialogs.remove(alertDialog);
    }
}
