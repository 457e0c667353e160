/*
 * Checks a CollapsiblePanel's lockout time once a second, showing the remaining seconds until it
 * ends, then clearing the panel's message and lock and refreshing it.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.R;

/**
 * Shows the remaining lockout time every second and refreshes the credential UI
 * once the lockout is over.
 */
public final class LockoutRefresher implements Runnable {
    public final CollapsiblePanel owner;

    public LockoutRefresher(CollapsiblePanel panel) {
        owner = panel;
    }

    @Override
    public void run() {
        CollapsiblePanel panel = owner;
        Context context = panel.context;
        long delay = LockManager.lockoutRemaining(context, LockManager.prefs(context));
        if (delay > 0) {
            // Rounds up so a partial second still counts as one: 1 ms shows 1 second, 1000 ms
            // shows 1 and 1001 ms shows 2.
            long seconds = (delay + 999L) / 1000L;
            panel.showMessage(context.getString(R.string.lock_error_locked_out, seconds));
            // Posts itself again; the loop stops only when no lockout time remains.
            panel.handler.postDelayed(this, 1000L);
        } else {
            panel.pendingMessage = null;
            panel.locked = false;
            panel.reset();
            panel.refresh();
        }
    }
}
