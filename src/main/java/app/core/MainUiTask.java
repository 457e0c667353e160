/*
 * A main-screen update posted from a background thread, chosen by kind. Kind 2: the cash state
 * could not be read, so the dashboard's status line switches to the load-failed text.
 */
package app.core;

import com.solnorel.balance.MainActivity;

public final class MainUiTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainUiTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BalanceView view = activity.balanceView;
        if (view == null || activity.isFinishing() || activity.isDestroyed()) return;
        view.hasLoadError = true;
        view.invalidate();
        if (activity.balanceController != null) activity.balanceController.updateContent();
    }
}
