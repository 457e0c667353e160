/*
 * Routes biometric prompt outcomes to a PendingRefresh. Errors and failures report a message id.
 * Success verifies the crypto challenge and records the unlock in preferences; if the same prompt
 * is still showing, it also hides the lock view and notifies the view's listener.
 */
package app.core;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Log;
import android.view.View;

import com.solnorel.balance.R;

public final class FingerprintAuthCallback extends BiometricPrompt.AuthenticationCallback {
  public final Context context;
  public final PendingRefresh callback;

  public FingerprintAuthCallback(Context context, PendingRefresh callback) {
    this.context = context;
    this.callback = callback;
  }

  @Override
  public final void onAuthenticationError(int id, CharSequence msg) {
    int code;
    // Error ids 10 and 5 report -1 instead of the failed-fingerprint message.
    if (id == 10 || id == 5)
      code = -1;
    else
      code = R.string.lock_error_fingerprint_failed;
    callback.onFinished(code);
  }

  @Override
  public final void onAuthenticationFailed() {
    callback.onFinished(R.string.lock_error_fingerprint_failed);
  }

  @Override
  public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
    boolean verified;
    try {
      // A missing result or crypto object, a failed challenge, or any thrown exception counts as
      // unverified and reports the expired message.
      verified = result != null
          && result.getCryptoObject() != null
          && LockManager.verifyCipher(context, result.getCryptoObject().getCipher());
    } catch (Exception e) {
      Log.w("LockManager", "fingerprint challenge failed", e);
      verified = false;
    }
    if (!verified) {
      callback.onFinished(R.string.lock_error_fingerprint_expired);
      return;
    }
    synchronized (LockManager.lock) {
      // The unlock is saved before the view check below, so it persists even when that check
      // fails.
      LockManager.resetFailures(LockManager.prefs(context));
    }
    int token = callback.index;
    CollapsiblePanel view = callback.view;
    // Only unlock when the prompt that started this authentication is still showing.
    if (token == view.requestToken && view.pending && view.getVisibility() == View.VISIBLE) {
      view.blocked = false;
      view.finishSuccess();
      view.clearState();
      view.blocked = false;
      LockManager.locked = false;
      view.hideLock();
      Refreshable listener = view.refreshable;
      if (listener != null) {
        listener.refresh();
      }
    }
  }
}
