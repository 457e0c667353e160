/*
 * Runnable for the UI thread that carries one progress reading from a ProgressReporter into
 * HistoryActivity's progress bar.
 */
package app.core;

import android.app.Dialog;

import com.solnorel.balance.HistoryActivity;

/**
 * Moves the history progress dialog's bar to the given progress, but only while
 * the serial and version it was posted for are still current.
 */
public final class ExportProgressUpdater implements Runnable {
    public final ProgressReporter owner;
    public final int expectedSerial;
    public final int expectedVersion;
    public final long max;
    public final long progress;

    public ExportProgressUpdater(ProgressReporter owner, int expectedSerial, int expectedVersion,
                     long max, long progress) {
        this.owner = owner;
        this.expectedSerial = expectedSerial;
        this.expectedVersion = expectedVersion;
        this.max = max;
        this.progress = progress;
    }

    @Override
    public final void run() {
        HistoryActivity activity = (HistoryActivity) this.owner.owner;
        int currentSerial = activity.progressSerial;
        if (this.expectedSerial == currentSerial) {
            int currentVersion = activity.progressVersion;
            if (this.expectedVersion == currentVersion) {
                Dialog dialog = activity.progressDialog;
                // Requires the dialog, label and bar to exist, the dialog to be showing, and max
                // to be positive. A zero or negative max leaves the bar as it was.
                if (dialog != null && activity.progressLabel != null && activity.progressBar != null
                        && dialog.isShowing() && this.max > 0) {
                    activity.progressBar.setIndeterminate(false);
                    // ProgressBar takes ints, so both values are capped separately. A max of
                    // 5,000,000,000 becomes 2,147,483,647, while a smaller progress value passes
                    // through unchanged.
                    activity.progressBar.setMax((int) Math.min(this.max, Integer.MAX_VALUE));
                    activity.progressBar.setProgress((int) Math.min(this.progress, Integer.MAX_VALUE));
                }
            }
        }
    }
}
