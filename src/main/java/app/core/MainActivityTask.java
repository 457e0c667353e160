/*
 * A UI-thread follow-up after a lock setting changes, skipped once the activity is finishing or
 * destroyed. Mode 0 clears lockPrompting and shows the fingerprint-on or fingerprint-unavailable
 * toast depending on flag. Any other mode also dismisses the progress dialog and reapplies the
 * secure flag, then shows the code-changed or lock-enabled toast depending on flag.
 */
package app.core;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean flag;

    public MainActivityTask(MainActivity activity, boolean enabled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.flag = enabled;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.lockPrompting = false;
                    activity.showToast(flag ? R.string.lock_fp_on_toast : R.string.lock_fingerprint_unavailable);
                }
                break;
            default:
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.dismissProgress();
                    activity.lockPrompting = false;
                    activity.updateSecureFlag();
                    activity.showToast(flag ? R.string.lock_toast_code_changed : R.string.lock_toast_enabled);
                }
                break;
        }
    }
}
