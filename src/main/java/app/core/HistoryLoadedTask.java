/*
 * The UI-thread end of a HistoryRenderTask load. While its request is still the current one and
 * the screen is alive, the loaded result becomes the activity's snapshot (closing the one it
 * replaces), its totals and day pages are kept and the page is rendered; a result that came too late is closed instead. The loading
 * state is refreshed either way.
 */
package app.core;

import com.solnorel.balance.HistoryActivity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class HistoryLoadedTask implements Runnable {
    public final HistoryActivity activity;
    public final int requestId;
    public final int position;
    public final HistoryResult history;
    public final Totals totals;
    public final Map pages;

    public HistoryLoadedTask(HistoryActivity activity, int requestId, int position, HistoryResult history, Totals totals,
            List notes, LinkedHashSet tags, String account, Map pages, String sortOrder, boolean descending, boolean showDetails) {
        this.activity = activity;
        this.requestId = requestId;
        this.position = position;
        this.history = history;
        this.totals = totals;
        this.pages = pages;
    }

    @Override
    public final void run() {
        HistoryActivity a = activity;
        if (requestId != a.currentRequest || a.isDestroyed()) {
            history.close();
        } else {
            Object previous = a.loadedSnapshot;
            a.loadedSnapshot = history;
            if (previous instanceof HistoryResult && previous != history) ((HistoryResult) previous).close();
            a.onLoaded(history, totals, pages);
            a.render(requestId, position);
            a.onRendered(requestId);
        }
        a.updateLoadingState();
    }
}
