/*
 * Refreshes the history screen for one request. Mode 0 only re-posts itself to the UI thread as
 * mode 1. There, the refresh goes ahead only if the request is still the latest one and the
 * activity is started and alive.
 */
package app.core;

import android.os.SystemClock;

import com.solnorel.balance.HistoryActivity;

public final class HistoryReloadTask implements Runnable {
    public final int mode;
    public final HistoryActivity activity;
    public final int requestId;

    public HistoryReloadTask(HistoryActivity activity, int requestId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                activity.runOnUiThread(new HistoryReloadTask(activity, requestId, 1));
                break;
            }
            default:
                // A request whose id no longer matches `refreshGeneration` is dropped, so only the
                // newest refresh acts.
                if (requestId == activity.refreshGeneration && activity.started
                        && !activity.isDestroyed() && !activity.isFinishing()) {
                    HistoryEntryDialog dialog = activity.historyDialogs.session;
                    if (dialog != null) {
                        // Re-arms the open dialog's preview against its existing deadline instead
                        // of restarting the delay.
                        dialog.schedulePreview(Math.max(
                                0L,
                                dialog.previewDeadline - SystemClock.uptimeMillis()));
                    }
                    // No reload is started while one is already loading.
                    if (!activity.loading) activity.reloadHistory();
                }
                break;
        }
    }

}
