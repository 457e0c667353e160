/*
 * Delivers a save result to the activity. It always clears lockInProgress first. Then, only while
 * the activity is alive, it may show a save-failed toast and passes success to the callback.
 */
package app.core;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.function.Consumer;

public final class SaveCallbackTask implements Runnable {
    public SaveCallbackTask(MainActivity activity, boolean showErrorOnFail,
                            Consumer callback, boolean success) {
        this.activity = activity;
        this.showErrorOnFail = showErrorOnFail;
        this.callback = callback;
        this.success = success;
    }

    public final MainActivity activity;
    public final boolean showErrorOnFail;
    public final Consumer callback;
    public final boolean success;

    @Override
    public final void run() {
        MainActivity m = activity;
        // Cleared before the lifecycle check, so the flag is reset even when the activity is
        // finishing.
        m.lockInProgress = false;
        if (m.isFinishing() || m.isDestroyed()) return;
        if (showErrorOnFail && m.canInteract()) m.showToast(R.string.cash_dashboard_save_failed);
        if (callback != null) callback.accept(success);
    }
}
