/*
 * The 16 ms animation tick of a pull-to-refresh indicator, chosen by kind: 0 drives the history
 * screen's PullRefreshLayout, 1 the dashboard spinner drawn by BalanceView. While refreshing (or
 * inside the 400 ms window the starters set) the arrow turns; once settled it fades out and the
 * indicator is cleared. Each run posts the next tick until the indicator is gone.
 */
package app.core;

public final class FrameTick implements Runnable {
    public final Object target;
    public final int kind;

    public FrameTick(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        long now = System.currentTimeMillis();
        if (kind == 0) {
            PullRefreshLayout layout = (PullRefreshLayout) target;
            if (layout.refreshing && now < layout.refreshEndTime) {
                layout.arrowRotation = (layout.arrowRotation + 12f) % 360f;
            } else {
                // Past the refresh window the indicator settles: progress, alpha and offset shrink
                // each frame until it is small enough to clear.
                layout.refreshing = false;
                layout.settling = true;
                layout.pullProgress -= 0.1f;
                layout.indicatorAlpha -= 0.1f;
                layout.pullOffset *= 0.8f;
                if (layout.pullProgress <= 0.02f) {
                    layout.reset();
                    return;
                }
            }
            layout.invalidateAll();
            layout.handler.postDelayed(this, 16L);
            return;
        }
        BalanceView view = (BalanceView) target;
        if (!view.spinnerRunning) return;
        if (view.spinnerAnimating || now < view.animationEndTime || !view.spinnerSettled) {
            // Spins while the refresh runs and for at least the 400 ms window.
            view.spinnerRotation = (view.spinnerRotation + 12f) % 360f;
        } else {
            view.spinnerAlpha -= 0.1f;
            view.pullDistance *= 0.8f;
            if (view.spinnerAlpha <= 0.02f) {
                view.spinnerRunning = false;
                view.spinnerSettled = false;
                view.spinnerAlpha = 0f;
                view.pullProgress = 0f;
                view.pullDistance = 0f;
                view.invalidate();
                return;
            }
        }
        view.invalidate();
        view.handler.postDelayed(this, 16L);
    }
}
