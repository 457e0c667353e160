/*
 * Runnable that renders one history position for a given request and then refreshes the activity's
 * loading state.
 */
package app.core;

import com.solnorel.balance.HistoryActivity;

public final class HistoryRefreshTask implements Runnable {
    public final HistoryActivity activity;
    public final int requestId;
    public final int position;

    public HistoryRefreshTask(HistoryActivity activity, int requestId, int position) {
        super();
        this.activity = activity;
        this.requestId = requestId;
        this.position = position;
    }

    @Override
    public final void run() {
        HistoryActivity host = activity;
        int activeRequestId = host.currentRequest;
        int snapshotRequestId = requestId;
        int displayedPosition = position;
        // Renders only while this task's request id is still currentRequest and the position isn't
        // already displayed. For example, a task for request 4 that runs after request 5 has
        // started renders nothing, but updateLoadingState still runs either way.
        if (snapshotRequestId == activeRequestId && !host.isDisplayed(displayedPosition)) {
            host.render(snapshotRequestId, displayedPosition);
            host.onRendered(snapshotRequestId);
        }
        host.updateLoadingState();
    }
}
