/*
 * Puts the cash balance that a background read loaded on the dashboard: the cash card shows it
 * while cash counting is enabled (totalAccount null hides the card), the total is recomputed and
 * a previous load error is cleared.
 */
package app.core;

import com.solnorel.balance.MainActivity;

public final class BalanceUiTask implements Runnable {
    public final MainActivity activity;
    public final AccountBalance balance;
    public final int kind;

    public BalanceUiTask(MainActivity activity, AccountBalance balance, int kind) {
        this.activity = activity;
        this.balance = balance;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BalanceView view = activity.balanceView;
        if (view == null || activity.isFinishing() || activity.isDestroyed()) return;
        view.totalAccount = AccountKeys.isEnabled(activity) ? balance : null;
        view.hasLoadError = false;
        view.recomputeTotal();
        view.invalidate();
        if (activity.balanceController != null) activity.balanceController.updateContent();
    }
}
