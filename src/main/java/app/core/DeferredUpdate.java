/*
 * Runnable that calls applyFilter on the main activity with the stored filter and false. Action 0
 * and every other value make the same call, so the action number never changes the result.
 */
package app.core;

import com.solnorel.balance.MainActivity;

public final class DeferredUpdate implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final AccountBalance job;

    public DeferredUpdate(final MainActivity activity, final AccountBalance job, final int n) {
        action = n;
        this.activity = activity;
        this.job = job;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity main = activity;
                AccountBalance definition = job;
                main.updateTotals(definition, false);
                break;
            default:
                activity.updateTotals(job, false);
                break;
        }
    }
}
