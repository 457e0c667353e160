/*
 * Changes the balance lock state through LockManager: a new code for the enabled lock when
 * locking (the dialog's change mode) is true, the first setup with the optional fingerprint
 * otherwise. It then refreshes all balance widgets and posts the outcome to the UI thread. Success
 * posts a MainActivityTask; a failure is logged and followed by a LockTask with code 7.
 */
package app.core;

import android.util.Log;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.MainActivity;


public final class BalanceLockTask implements Runnable {
    public final MainActivity activity;

    public final boolean locking;

    public final String code;

    public final boolean confirm;

    public final boolean force;

    public BalanceLockTask(MainActivity activity, boolean isLocking, String code, boolean confirm, boolean force) {
        this.activity = activity;
        this.locking = isLocking;
        this.code = code;
        this.confirm = confirm;
        this.force = force;
    }

    @Override
    public final void run() {
        try {
            if (locking) {
                LockManager.changeCode(activity, code, confirm);
            } else {
                // force, the fingerprint choice, is passed only to the first setup.
                LockManager.setUp(activity, code, confirm, force);
            }
            BalanceWidgetProvider.update(activity.getApplicationContext());
            // Both outcomes are posted with runOnUiThread, so the follow-up UI work runs on the
            // main thread.
            activity.runOnUiThread(new MainActivityTask(activity, locking, 1));
            return;
        } catch (Exception lockException) {
            Log.w("BalanceLock", "setup failed", lockException);
            activity.runOnUiThread(new LockTask(activity, 7));
        }
    }
}
