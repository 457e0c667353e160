/*
 * Hands one loaded history page to the screen on the UI thread. Like the failure path (HistoryTask2
 * kind 1), it acts only while the page is still wanted: the same history generation, the same
 * open result (identity) and page request, loading still flagged and the screen alive. Then the
 * page is kept under its day and the list redrawn; otherwise it is dropped.
 */
package app.core;

import com.solnorel.balance.HistoryActivity;

public final class ShowHistoryPage implements Runnable {
    public final HistoryActivity activity;
    public final int generation;
    public final HistoryResult result;
    public final int request;
    public final String day;
    public final HistoryPage page;

    public ShowHistoryPage(HistoryActivity activity, int generation, HistoryResult result, int request,
            String day, HistoryPage page) {
        this.activity = activity;
        this.generation = generation;
        this.result = result;
        this.request = request;
        this.day = day;
        this.page = page;
    }

    @Override
    public void run() {
        HistoryActivity a = activity;
        if (generation != a.historyGeneration || a.pendingPage != result || a.isDestroyed() || a.isFinishing()
                || request != a.pageRequest || !a.pageLoading) return;
        a.pageLoading = false;
        a.historyPages.put(day, page);
        a.render();
    }
}
