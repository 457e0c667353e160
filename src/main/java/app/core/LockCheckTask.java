/*
 * Applies the result of a PIN check to a CollapsiblePanel when the task runs. It either unlocks
 * the session and refreshes, or shows a lockout or wrong-PIN message and resets the input.
 */
package app.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.solnorel.balance.R;

public final class LockCheckTask implements Runnable {
    public LockCheckTask(CollapsiblePanel panel, int gen, boolean wasPinReady) {
        this.panel = panel;
        this.gen = gen;
        this.wasPinReady = wasPinReady;
    }

    public final CollapsiblePanel panel;
    public final int gen;
    public final boolean wasPinReady;

    @Override
    public final void run() {
        CollapsiblePanel p = panel;
        int g = gen;
        boolean pin = wasPinReady;
        // The task is dropped if the panel is inactive, hidden, detached or not ready, or if its
        // generation moved on after the task was created, so a stale result never changes a newer
        // screen.
        if (!p.active || g != p.generation || !p.ready
                || !p.isAttachedToWindow() || p.getVisibility() != View.VISIBLE) return;
        p.beginCheck();
        if (pin) {
            p.finishSuccess();
            p.clearState();
            p.unlocked = true;
            LockManager.locked = false;
            p.hideLock();
            if (p.refreshable != null) {
                p.refreshable.refresh();
            }
        } else {
            Activity activity = p.activity;
            long waitMs = LockManager.lockoutRemaining(activity,
                    LockManager.prefs(activity));
            if (waitMs > 0) {
                p.applyLockout();
            } else {
                SharedPreferences prefs =
                        LockManager.prefs(p.activity);
                int remaining;
                // The lockout check and the attempt count are read under one monitor.
                synchronized (LockManager.lock) {
                    // A lockout that started after the earlier check counts as zero attempts left;
                    // otherwise remaining is 5 minus the stored failures, never below 0.
                    remaining = LockManager.lockoutRemaining(
                            p.activity, prefs) > 0
                            ? 0
                            : Math.max(0,
                            5
                                    - prefs.getInt(
                                    "lock_attempts",
                                    0));
                }
                // Only 1 to 4 remaining attempts show the count; for example, 3 stored failures
                // give 2. Both 0 and 5 fall back to the generic incorrect message.
                if (remaining > 0 && remaining < 5) {
                    p.showMessage(p.activity.getString(
                            R.string.lock_error_attempts_left, remaining));
                } else {
                    p.showErrorRes(R.string.lock_error_incorrect);
                }
                p.resetInput();
            }
        }
    }
}
