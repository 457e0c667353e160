/*
 * Runnable with three uses chosen by kind: drawing a widget mask frame, delivering loaded
 * commitments, and checking an entered PIN. The PIN check reads the stored salt, hash and
 * iteration count under LockManager.lock and derives the hash outside the lock. It then checks
 * again under the lock that the stored values are unchanged and no lockout has started, before
 * recording success or failure. The outcome is always posted to the panel as a LockCheckTask.
 */
package app.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.CommitmentsActivity;

import java.security.MessageDigest;

public final class LockVerifyTask implements Runnable {
    public final int kind;
    public final Object context;
    public final Object payload;
    public final int code;

    /**
     * This constructor always sets kind 2, which reaches the PIN-check branch; the other
     * constructor takes the kind explicitly.
     */
    public LockVerifyTask(CollapsiblePanel context, String pin, int token) {
        super();
        this.kind = 2;
        this.context = context;
        this.payload = pin;
        this.code = token;
    }

    /**
     * Depending on kind, code holds a widget id or a load token, and payload holds a PendingResult
     * or an ItemBundle.
     */
    public LockVerifyTask(Context context, int widgetId, Object pending, int kind) {
        super();
        this.kind = kind;
        this.context = context;
        this.code = widgetId;
        this.payload = pending;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Context widgetContext = (Context) context;
                int id = code;
                BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) payload;
                // The finally block finishes the broadcast and queues a WidgetUpdateTask even when
                // drawing fails; a RuntimeException is only logged.
                try {
                    BalanceWidgetProvider.drawMaskFrame(widgetContext, id);
                } catch (RuntimeException e) {
                    Log.w("BalanceWidget", "widget mask frame failed", e);
                } finally {
                    if (pending != null) pending.finish();
                    BalanceWidgetProvider.executor.execute(new WidgetUpdateTask(id, widgetContext, 0));
                }
                break;
            case 1:
                CommitmentsActivity act = (CommitmentsActivity) context;
                int token = code;
                ItemBundle result = (ItemBundle) payload;
                act.loading = false;
                // loading is cleared for any token, but items are applied only when the token
                // still equals loadToken and the activity is active. onLoadFinished runs in every
                // case.
                if (token == act.loadToken && act.isActive()) act.applyItems(result);
                act.onLoadFinished();
                break;
            default:
                CollapsiblePanel panel = (CollapsiblePanel) context;
                String enteredPin = (String) payload;
                int gen = code;
                Activity activity = panel.activity;
                boolean accepted;
                SharedPreferences prefs = LockManager.prefs(activity);
                boolean verify = false;
                String saltB64 = null;
                String hashB64 = null;
                int iterations = 0;
                synchronized (LockManager.lock) {
                    // When the lock is disabled, any PIN is accepted; an active lockout rejects
                    // the PIN without hashing it.
                    if (!prefs.getBoolean("lock_enabled", false)) accepted = true;
                    else if (LockManager.lockoutRemaining(activity, prefs) > 0) accepted = false;
                    else {
                        saltB64 = prefs.getString("lock_salt", null);
                        hashB64 = prefs.getString("lock_hash", null);
                        // A missing iteration count defaults to 100000. A missing salt or hash
                        // leaves verify false, so the PIN is rejected.
                        iterations = prefs.getInt("lock_iterations", 100000);
                        accepted = false;
                        verify = saltB64 != null && hashB64 != null;
                    }
                }
                // The hash is derived outside the lock; the stored values are checked again before the result counts.
                if (verify) {
                    try {
                        byte[] salt = Base64.decode(saltB64, Base64.NO_WRAP);
                        // MessageDigest.isEqual compares every byte without stopping at the first
                        // difference.
                        boolean ok = MessageDigest.isEqual(Base64.decode(hashB64, Base64.NO_WRAP), LockManager.hashPin(enteredPin, salt, iterations));
                        synchronized (LockManager.lock) {
                            // If the stored values changed during hashing, or a lockout began, the
                            // PIN is rejected and no failure is recorded. Otherwise a match resets
                            // the failure count and a mismatch records a failure.
                            if (!LockManager.storedMatches(prefs, saltB64, hashB64, iterations) || LockManager.lockoutRemaining(activity, prefs) > 0) ok = false;
                            else if (ok) LockManager.resetFailures(prefs);
                            else LockManager.recordFailure(activity, prefs);
                        }
                        // A correct PIN stored with a count other than 100000 starts
                        // BackgroundTask2 on a new thread, passing it the salt, the PIN, the old
                        // hash and the old count.
                        if (ok && iterations != 100000) {
                            new Thread(new BackgroundTask2(saltB64, enteredPin, prefs, hashB64, iterations)).start();
                        }
                        accepted = ok;
                    } catch (Exception e) {
                        Log.w("LockManager", "verify failed", e);
                        accepted = false;
                    }
                }
                // The result is posted to the panel together with gen, both for an accepted and a
                // rejected PIN.
                panel.post(new LockCheckTask(panel, gen, accepted));
                break;
        }
    }
}
