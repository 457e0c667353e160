/*
 * Applies a save result to the dialog and status label it was built with.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;

import java.util.function.IntConsumer;

/**
 * Receives the result of a save: 0 closes the dialog, any other value is a
 * string resource shown as an error while the dialog is unlocked again.
 */
public final class ProgressConsumer implements IntConsumer {
    public final AlertDialog dialog;
    public final TextView label;

    public ProgressConsumer(HistoryActivity activity, AlertDialog dialog, TextView label) {
        this.dialog = dialog;
        this.label = label;
    }

    @Override
    public void accept(int resourceId) {
        AlertDialog targetDialog = dialog;
        // A result that arrives after the dialog was dismissed is dropped, so it can't act on a
        // dialog that is gone.
        if (!targetDialog.isShowing()) {
            return;
        }
        if (resourceId == 0) {
            targetDialog.dismiss();
            return;
        }
        // On an error, the dialog is made cancelable and both buttons are enabled again, undoing
        // the lock set before the save. resourceId goes straight to setText, so it must be a valid
        // string resource.
        targetDialog.setCancelable(true);
        targetDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        targetDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        label.setText(resourceId);
        label.setVisibility(View.VISIBLE);


    }
}
