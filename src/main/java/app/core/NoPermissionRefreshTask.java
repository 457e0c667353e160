/*
 * The dashboard refresh that runs instead of the SMS scan while READ_SMS is not granted: it
 * applies a requested parser reset, then SavedBalancesTask reads the saved balances and hands them to
 * ResultPublisher on the UI thread, which shows them with the permission or saved-data status line
 * and the reset-failed toast.
 */
package app.core;

import android.content.Context;
import android.util.Log;

public final class NoPermissionRefreshTask implements Runnable {
    public final BalanceView view;
    public final boolean notify;
    public final boolean reset;

    public NoPermissionRefreshTask(BalanceView view, boolean notify, boolean reset) {
        this.view = view;
        this.notify = notify;
        this.reset = reset;
    }

    @Override
    public final void run() {
        Context ctx = view.activity.getApplicationContext();
        boolean failed = false;
        if (reset) {
            try {
                CashLock.resetBalances(ctx, false);
            } catch (Exception e) {
                Log.w("Balance", "reset failed", e);
                failed = true;
            }
        }
        new SavedBalancesTask(view, notify, failed).run();
    }
}
