/*
 * Relays loader progress to the history screen. Each onProgress call posts a HistoryUpdateTask
 * with the start and end indexes fixed at construction plus the new progress value, so the update
 * runs on the UI thread.
 */
package app.core;

import com.solnorel.balance.HistoryActivity;

public final class ProgressBridge implements ProgressCallback {
    public final HistoryActivity activity;
    public final int startIndex;
    public final int endIndex;

    public ProgressBridge(HistoryActivity activity, int startIndex, int endIndex) {
        this.activity = activity;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }


    @Override
    public final void onProgress(int progress) {
        activity.runOnUiThread(new HistoryUpdateTask(activity, startIndex, endIndex, progress, 0));
    }
}
