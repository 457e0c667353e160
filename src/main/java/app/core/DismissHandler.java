/*
 * Clears CommitmentsActivity's dialog tracking when a dialog closes. Kind 0 always forgets the
 * current dialog. Other kinds drop the pending dialog, and forget the current one only if it is
 * that same pending dialog.
 */
package app.core;

import android.content.DialogInterface;

import com.solnorel.balance.CommitmentsActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    public final CommitmentsActivity activity;

    public DismissHandler(CommitmentsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                activity.currentDialog = null;
                break;
            }
            default: {
                CommitmentsActivity act = activity;
                // This is a reference comparison, so a newer dialog shown in the meantime stays
                // tracked.
                if (act.currentDialog == act.pendingDialog) {
                    act.currentDialog = null;
                }
                act.pendingDialog = null;
                break;
            }
        }
    }
}
