/*
 * Clears a shared busy flag and dismisses its dialog on click. Both switch branches do the same
 * thing, so the value of mode does not change the outcome.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;
    public final AtomicBoolean busy;
    public final AlertDialog dialog;

    public DismissClickListener(AtomicBoolean atomicBoolean, AlertDialog alertDialog, int mode) {
        this.mode = mode;
        busy = atomicBoolean;
        dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // The flag is cleared before dismissal, so code sharing this AtomicBoolean already
                // sees it false by the time the dialog closes.
                busy.set(false);
                dialog.dismiss();
                break;
            }
            default: {
                busy.set(false);
                dialog.dismiss();
                break;
            }
        }
    }
}
