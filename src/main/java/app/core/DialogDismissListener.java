/*
 * Dismiss listener whose cleanup depends on kind. Kind 0 removes the dialog from a BalanceHost's
 * openDialogs and then runs an optional callback. Any other kind clears a CommitmentsActivity's
 * references to this dialog and its form.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solnorel.balance.CommitmentsActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final AlertDialog dialog;
    public final Object callback;

    public DialogDismissListener(Object owner, AlertDialog dialog, Object callback, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                HistoryDialogController balanceHost = (HistoryDialogController) owner;
                Runnable runnable = (Runnable) callback;
                // The dialog is removed before the callback runs, so the callback already sees it
                // gone from openDialogs.
                balanceHost.openDialogs.remove(dialog);
                if (runnable != null) {
                    runnable.run();
                }
                break;
            default:
                CommitmentsActivity commitmentsActivity = (CommitmentsActivity) owner;
                EntryFormSupplier entryFormSupplier = (EntryFormSupplier) callback;
                // Each field is cleared only if it still points at this dialog or form, so
                // dismissing an older dialog leaves a newer one's references intact.
                if (commitmentsActivity.openDialog == dialog) {
                    commitmentsActivity.openDialog = null;
                }
                if (commitmentsActivity.activeForm == entryFormSupplier) {
                    commitmentsActivity.activeForm = null;
                    // formState is kept when retainFormState is set; otherwise it is dropped along
                    // with the form.
                    if (!commitmentsActivity.retainFormState) {
                        commitmentsActivity.formState = null;
                    }
                }
        }
    }
}
