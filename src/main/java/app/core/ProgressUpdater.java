/*
 * Holds one progress reading for the MainActivity stored as the task's host and applies it to that
 * activity's progress bar when run.
 */
package app.core;

import android.app.Dialog;
import android.widget.ProgressBar;

import com.solnorel.balance.MainActivity;

/**
 * Updates the progress bar of the activity's progress dialog on the UI thread.
 */
public final class ProgressUpdater implements Runnable {
    public final LoadResult task;
    public final long progress;
    public final long total;

    public ProgressUpdater(LoadResult task, long progress, long total) {
        this.task = task;
        this.progress = progress;
        this.total = total;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) task.primary;
        // Nothing is changed once the activity is finishing or destroyed, nor when the bar or
        // dialog is missing or the dialog is not showing.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ProgressBar bar = activity.progressBar;
        Dialog dialog = activity.progressDialog;
        if (bar != null && dialog != null && dialog.isShowing()) {
            bar.setIndeterminate(false);
            // The progress field sets the bar's maximum and total sets its position. Both are
            // capped at Integer.MAX_VALUE before the int cast, so 5,000,000,000 becomes
            // 2,147,483,647 instead of wrapping.
            bar.setMax((int) Math.min(progress, Integer.MAX_VALUE));
            bar.setProgress((int) Math.min(total, Integer.MAX_VALUE));
        }
    }

}
