/*
 * Clears CommitmentsActivity's dialog tracking when a dialog closes. Kind 0 always forgets the
 * visible dialog. Other kinds drop the manage dialog, and forget the visible one only if it is
 * that same manage dialog.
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
                activity.visibleDialog = null;
                break;
            }
            default: {
                CommitmentsActivity act = activity;
                // This is a reference comparison, so a newer dialog shown in the meantime stays
                // tracked.
                if (act.visibleDialog == act.manageDialog) {
                    act.visibleDialog = null;
                }
                act.manageDialog = null;
                break;
            }
        }
    }
}
