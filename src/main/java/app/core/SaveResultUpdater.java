/*
 * Runs on the UI thread once a save finishes. It always clears the running flag, then acts only if
 * the cancelled flag is set and the request id is still the activity's current one. With
 * closeOnDone, it clears the active dialog, dismisses it and refreshes the history. Otherwise it
 * re-enables the form, the dialog's positive button and the optional extra button, then shows
 * either the annotation label or a short failure toast.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SaveResultUpdater implements Runnable {
    public final HistoryActivity activity;
    public final Button positiveButton;
    public final boolean closeOnDone;
    public final AlertDialog dialog;
    public final AtomicBoolean running;
    public final int requestId;
    public final boolean showAnnotation;

    public final AtomicBoolean cancelled;
    public final LinearLayout container;
    public final TextView label ;
    public SaveResultUpdater(
            HistoryActivity activity,
            AtomicBoolean running,
            AtomicBoolean cancelled,
            int requestId,
            boolean closeOnDone,
            AlertDialog dialog,
            LinearLayout container,
            Button positiveButton,
            boolean showAnnotation,
            TextView label) {
        this.activity = activity;
        this.running = running;
        this.cancelled = cancelled;
        this.requestId = requestId;
        this.closeOnDone = closeOnDone;
        this.dialog = dialog;
        this.container = container;
        this.positiveButton = positiveButton;
        this.showAnnotation = showAnnotation;
        this.label = label;
    }

    @Override final public void run() {
        // Reset on every run, even when the rest is skipped.
        this.running.set(false);
        // Runs for stale request ids stop here, so an older save cannot change a newer dialog.
        if (this.cancelled.get() && this.requestId == activity.selectedIndex) {
            if (this.closeOnDone) {
                this.activity.activeDialog = null;
                this.dialog.dismiss();
                this.activity.reloadHistory();
            } else {
                HistoryActivity.setTreeEnabled(container, true);
                // -1 is DialogInterface.BUTTON_POSITIVE.
                this.dialog.getButton(-1).setEnabled(true);
                if (this.positiveButton != null) this.positiveButton.setEnabled(true);
                if (this.showAnnotation) {
                    TextView text = label;
                    text.setText(R.string.figure_annotation_changed);
                    // 0 is View.VISIBLE.
                    text.setVisibility(View.VISIBLE);
                } else {
                    // 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(this.activity, R.string.note_save_failed, 0).show();
                }
            }
        }
    }
}
