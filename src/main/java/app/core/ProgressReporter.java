/*
 * Passes each progress value to the history screen's UI thread as HistoryUpdateTask kind 1. It
 * carries index and total as the token and version that the task checks against the current
 * progress, so updates from an older run are dropped. Built from two dates instead, it is the
 * history's direction and date-range filter: index the direction (1 deposits, -1 withdrawals),
 * total the range preset (4 a custom range), data the first day and owner the last, either null
 * for an open end; EMPTY filters nothing.
 */
package app.core;

import com.solnorel.balance.HistoryActivity;

public final class ProgressReporter implements ProgressCallback {
    public static final ProgressReporter EMPTY = new ProgressReporter(0, 0, null, null);
    public final Object data;
    public final int index;
    public final Object owner;
    public final int total;

    public ProgressReporter(HistoryActivity owner, int index, int total, long[] data) {
        this.owner = owner;
        this.index = index;
        this.total = total;
        this.data = data;
    }

    @Override
    public void onProgress(int progress) {
        ((HistoryActivity) owner).runOnUiThread(new HistoryUpdateTask(this, index, total, progress, 1));
    }

    public ProgressReporter(int index, int total, JalaliDate data, JalaliDate owner) {
        this.index = index;
        this.total = total;
        this.data = data;
        this.owner = owner;
    }
}
