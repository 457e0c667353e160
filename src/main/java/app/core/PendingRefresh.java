/*
 * Completion callback for a CollapsiblePanel request. A result counts only while index still
 * equals the panel's requestToken and the panel is visible, so stale replies are dropped. A result
 * of -1 ends the request without selecting anything.
 */
package app.core;

import android.view.View;

public final class PendingRefresh {
    public final CollapsiblePanel view;
    public final int index;
    public PendingRefresh(CollapsiblePanel view, int index) {
        this.view = view;
        this.index = index;
    }
    public final void onFinished(int result) {
        CollapsiblePanel panel = view;
        if (index != panel.requestToken || panel.getVisibility() != View.VISIBLE) return;
        panel.pending = false;
        CollapsiblePanel.finishRequest(panel);
        if (result != -1) panel.showErrorRes(result);
    }
}
