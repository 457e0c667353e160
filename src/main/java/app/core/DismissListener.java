/*
 * Dismiss listener of the dialogs that MainActivity.showDialog tracks. Kind 1 forgets the
 * activity's current dialog when it is this one, so a newer dialog shown meanwhile stays tracked.
 */
package app.core;

import android.content.DialogInterface;

import com.solnorel.balance.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final MainActivity activity;

    public DismissListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (activity.currentDialog == dialog) {
            activity.currentDialog = null;
        }
    }
}
