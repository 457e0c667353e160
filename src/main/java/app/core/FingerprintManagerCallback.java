/*
 * Relays fingerprint outcomes to a PendingRefresh. Errors and failed matches report a message id,
 * while a success counts only after LockManager.verifyCipher accepts the returned cipher. On a
 * verified success it persists the lock state under LockManager.lock. Then, if the pending index
 * still equals the panel's outerPanel and an unlock is pending on a visible panel, it expands the
 * panel, clears the global locked flag, notifies and refreshes.
 */
package app.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Log;
import android.view.View;

import com.solnorel.balance.R;

public final class FingerprintManagerCallback extends FingerprintManager.AuthenticationCallback {
    public final Context context;
    public final PendingRefresh callback;

    public FingerprintManagerCallback(Context context, PendingRefresh callbackVal) {
        super();
        this.context = context;
        callback = callbackVal;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        PendingRefresh pending = callback;
        // Codes 5 and 10 are cancellations and are reported without a message
        boolean failed = errorCode != 5 && errorCode != 10;

        if (failed) {
            pending.onFinished(R.string.lock_error_fingerprint_failed);
        } else {
            pending.onFinished(-1);
        }
    }

    @Override
    public final void onAuthenticationFailed() {
        callback.onFinished(R.string.lock_error_fingerprint_failed);
    }

    @Override
    public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        PendingRefresh pending = callback;
        boolean verified = false;

        if (result != null) {
            try {
                // A missing crypto object, a false verification or any exception all leave
                // verified false and report the expired message rather than the failed one.
                verified = result.getCryptoObject() != null
                        && LockManager.verifyCipher(context, result.getCryptoObject().getCipher());
            } catch (Exception e) {
                Log.w("LockManager", "fingerprint challenge failed", e);
            }
        }

        if (!verified) {
            pending.onFinished(R.string.lock_error_fingerprint_expired);
            return;
        }

        // Loading and persisting run together so they cannot interleave with other code
        // synchronized on LockManager.lock.
        synchronized (LockManager.lock) {
            LockManager.resetFailures(LockManager.prefs(context));
        }
        int index = pending.index;
        CollapsiblePanel panel = pending.view;
        // These checks drop a success that arrives after the panel changed target, stopped waiting
        // for unlock, or was hidden.
        if (index == panel.requestToken && panel.pending && panel.getVisibility() == View.VISIBLE) {
            panel.blocked = false;
            panel.finishSuccess();
            panel.clearState();
            panel.blocked = false;

            LockManager.locked = false;
            panel.hideLock();
            Refreshable refreshable = panel.refreshable;
            if (refreshable != null) {
                refreshable.refresh();
            }
        }
    }
}
