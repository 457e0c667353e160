/*
 * Reads one history page for a filter, query and time range off the UI thread, then posts either
 * the page or a failure task to the activity. The generation and index count given at construction
 * are stored as page and pageSize. Both are passed back unchanged with either outcome.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import com.solnorel.balance.HistoryActivity;

public final class HistoryPageLoader implements Runnable {
    public final boolean refresh;
    public final HistoryActivity activity;
    public final Context context;
    public final String query;
    public final HistoryResult filter;
    public final TimeRange range;
    public final int pageSize;
    public final int page;

    public HistoryPageLoader(HistoryActivity activity, Context context, HistoryResult filter, String query, TimeRange range, boolean refresh, int generation, int indexCount) {
        this.activity = activity;
        this.context = context;
        this.filter = filter;
        this.query = query;
        this.range = range;
        this.refresh = refresh;
        this.page = generation;
        this.pageSize = indexCount;
    }

    @Override
    public final void run() {
        HistoryActivity historyActivity = this.activity;
        Context theme = this.context;
        int paused = this.page;
        int index = this.pageSize;
        try {
            HistoryPage historyPage = HistoryLoader.readHistoryPage(theme, filter, query, range, refresh);
            historyActivity.runOnUiThread(new ShowHistoryPage(historyActivity, paused, filter, index, query, historyPage));
        } catch (Exception e) {
            Log.w("BalanceHistory", "history page failed", e);
            historyActivity.runOnUiThread(new HistoryTask2(historyActivity, paused, filter, index, 1));
        }
    }
}
