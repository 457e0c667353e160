/*
 * Runs one of three kinds of background work, passing results back to the UI thread. Kind 0
 * removes a cash-history entry and reports a message id to the history screen. Kind 1 rehashes the
 * stored lock code with 100000 iterations. Other kinds apply a cash update on the main screen and
 * report whether it was applied. Kinds 0 and 2 do their check-and-change inside the CashLock class
 * monitor and drop requests whose generation is stale.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.function.Consumer;

public final class BackgroundTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public final int code;
    public final Object context;
    public final Object payload;
    public final Object callback;

    /**
     * The six-argument constructor serves kind 0 and the cash-update kind, with target the
     * activity and code the request generation.
     */
    public BackgroundTask2(Activity activity, int code, Context context, Object payload, Object callback, int kind) {
        this.kind = kind;
        this.target = activity;
        this.code = code;
        this.context = context;
        this.payload = payload;
        this.callback = callback;
    }

    /**
     * Always kind 1: salt goes in target, secret in context, prefs in payload, expected hash in
     * callback and the old iteration count in code.
     */
    public BackgroundTask2(String salt, String secret, SharedPreferences sharedPreferences, String expectedHash, int iterations) {
        this.kind = 1;
        this.target = salt;
        this.context = secret;
        this.payload = sharedPreferences;
        this.callback = expectedHash;
        this.code = iterations;
    }

    @Override
    public final void run() {
        int message = 0;
        switch (kind) {
            case 0: {
                HistoryActivity activity = (HistoryActivity) this.target;
                int request = this.code;
                Context context = (Context) this.context;
                LedgerEntry entry = (LedgerEntry) this.payload;
                ProgressConsumer progress = (ProgressConsumer) this.callback;
                try {
                    synchronized (CashLock.class) {
                        // A newer request or a locked app makes this one obsolete.
                        if (request != activity.saveGeneration || LockManager.locked) {
                            return;
                        }
                        // message stays 0 on success, while a disabled history and a missing entry
                        // produce their own message ids without an exception.
                        if (!AccountKeys.isEnabled(context)) {
                            message = R.string.cash_history_disabled;
                        } else if (!AccountKeys.remove(context, entry)) {
                            message = R.string.cash_history_missing;
                        }
                    }
                } catch (CashChangedException exception) {
                    message = R.string.cash_history_stale;
                } catch (BalanceStateException exception) {
                    message = R.string.cash_history_remove_unconfirmed;
                } catch (NegativeBalanceException exception) {
                    message = R.string.cash_history_remove_insufficient;
                } catch (Exception exception) {
                    message = R.string.cash_history_remove_failed;
                }
                // The outcome is posted together with its request generation, whether it succeeded
                // or failed.
                activity.runOnUiThread(new HistoryTask2(activity, request, message, progress));
                // Widgets refresh only after a successful removal, and a runtime failure there
                // does not affect the reported result.
                if (message == 0) {
                    try {
                        BalanceWidgetProvider.update(context);
                    } catch (RuntimeException ignored) {
                    }
                }
                return;
            }
            case 1: {
                String salt = (String) this.target;
                String secret = (String) this.context;
                SharedPreferences prefs = (SharedPreferences) this.payload;
                String expectedHash = (String) this.callback;
                int iterations = this.code;
                try {
                    // The slow 100000-round derivation runs before taking the lock. Base64 flag 2
                    // is NO_WRAP, used both to decode the salt and to encode the hash.
                    String hash = Base64.encodeToString(LockManager.hashPin(secret, Base64.decode(salt, 2), 100000), 2);
                    synchronized (LockManager.lock) {
                        // Only replace the stored hash if the lock code was not changed meanwhile.
                        if (LockManager.storedMatches(prefs, salt, expectedHash, iterations)) {
                            // The new iteration count is stored with the hash so later checks know
                            // which count produced it.
                            prefs.edit().putInt("lock_iterations", 100000).putString("lock_hash", hash).apply();
                        }
                    }
                } catch (Exception exception) {
                    // A failure only logs and leaves the stored hash and iteration count
                    // untouched.
                    Log.w("LockManager", "rehash of the lock code failed", exception);
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.target;
                int request = this.code;
                Context context = (Context) this.context;
                Runnable update = (Runnable) this.payload;
                Consumer done = (Consumer) this.callback;
                boolean skipped = false;
                boolean applied = false;
                try {
                    synchronized (CashLock.class) {
                        // The update runs only when request still equals pauseCount and either no
                        // lock is set or the app is unlocked. For example, a set and locked lock
                        // skips it, and so does an older request.
                        if (request == activity.pauseCount && (!LockManager.isEnabled(context) || !LockManager.locked)) {
                            skipped = false;
                        } else {
                            skipped = true;
                        }
                        if (!skipped) {
                            update.run();
                            applied = true;
                            AccountBalance balance = AccountKeys.loadAccount(context);
                            // The freshly loaded balance is handed to the UI thread while still
                            // inside the monitor.
                            activity.runOnUiThread(new DeferredUpdate(activity, balance, 1));
                        } else {
                            applied = false;
                        }
                    }
                } catch (RuntimeException exception) {
                    Log.w("Balance", "cash update unavailable");
                    // When the exception came after update.run, the change is already in place and
                    // a separate UI task is posted.
                    if (applied) {
                        activity.runOnUiThread(new LockTask(activity, 8));
                    }
                }
                // Failure means the update was attempted but threw before finishing. A skipped
                // request is not a failure, so skipped gives failed false and applied false.
                boolean failed = !applied && !skipped;
                activity.runOnUiThread(new SaveCallbackTask(activity, failed, done, applied));
                if (applied) {
                    // Widgets update whenever the update ran, even if loading the balance
                    // afterwards threw.
                    BalanceWidgetProvider.update(context);
                }
                return;
            }
        }
    }
}
