/*
 * The app lock screen, laid over a whole activity: a message line, six input dots and a PIN pad
 * (or a password field when the code is a password), a fingerprint button and a cancel button.
 * submit hands the code to LockVerifyTask on a worker thread; its LockCheckTask comes back for
 * the same generation only, so a result that arrives after the panel was hidden or shown again is
 * dropped. The fingerprint prompt carries requestToken the same way (PendingRefresh). After five
 * wrong codes the pad locks and LockoutRefresher counts the lockout down. A right code or
 * fingerprint hides the panel and tells the unlock listener; the cancel button runs the cancel
 * listener.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.R;

import javax.crypto.Cipher;

public final class CollapsiblePanel extends FrameLayout {
    public final Activity activity;
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The code typed so far: pad digits, or the password field's text at submit. */
    public final StringBuilder input = new StringBuilder();
    public final TextView message;
    public final LinearLayout dots;
    public final LinearLayout keypad;
    public final EditText password;
    public final TextView continueButton;
    public final TextView fingerprintButton;
    public final LockoutRefresher lockoutRefresher = new LockoutRefresher(this);
    /** True while a lockout runs: the pad ignores keys and submit does nothing. */
    public boolean locked;
    /** The lockout text, kept so refresh can show it again. */
    public String pendingMessage;
    public boolean visible;
    /** True while the panel is shown and waiting for a code. */
    public boolean active;
    /** Bumped on every show, hide and submit; a LockCheckTask of another generation is dropped. */
    public int generation;
    /** Set by submit while its check runs; beginCheck clears it when the result arrives. */
    public boolean ready;
    public boolean unlocked;
    public boolean pinMode = true;
    public boolean autoFingerprint = true;
    public Refreshable refreshable;
    public Runnable actionCallback;
    /** Token of the current fingerprint prompt, and whether one is running. */
    public int requestToken;
    public boolean pending;
    public boolean blocked;
    public CancellationSignal cancelSignal;

    public CollapsiblePanel(Activity activity) {
        super(activity);
        this.activity = activity;
        this.context = activity;
        setBackgroundColor(UiFactory.colorOf(activity, R.color.bg));
        setClickable(true);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = ContextHelper.titleText(activity, activity.getString(R.string.lock_settings_title), 22);
        title.setGravity(Gravity.CENTER);
        column.addView(title);
        message = UiFactory.bodyText(activity, "", 14, UiFactory.colorOf(activity, R.color.warn));
        message.setGravity(Gravity.CENTER);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        column.addView(message, new LinearLayout.LayoutParams(-2, -2));
        dots = new LinearLayout(activity);
        dots.setGravity(Gravity.CENTER);
        for (int i = 0; i < 6; i++) {
            dots.addView(UiFactory.bodyText(activity, "○", 20, UiFactory.colorOf(activity, R.color.fg)));
        }
        column.addView(dots);
        password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint(R.string.lock_password_hint);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setOnEditorActionListener(new EditorActionHandler(this, 3));
        column.addView(password, new LinearLayout.LayoutParams(dp(240), -2));
        continueButton = button(activity.getString(R.string.lock_continue), 1);
        column.addView(continueButton);
        keypad = new LinearLayout(activity);
        keypad.setOrientation(LinearLayout.VERTICAL);
        String keys = "123456789\u232b0\u2713";
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER);
            for (int col = 0; col < 3; col++) {
                char key = keys.charAt(row * 3 + col);
                TextView view = UiFactory.bodyText(activity, String.valueOf(key), 24, UiFactory.colorOf(activity, R.color.fg));
                view.setGravity(Gravity.CENTER);
                view.setOnClickListener(new KeypadKeyListener(this, key));
                line.addView(view, new LinearLayout.LayoutParams(dp(72), dp(60)));
            }
            keypad.addView(line);
        }
        column.addView(keypad);
        fingerprintButton = button(activity.getString(R.string.lock_fingerprint_option), 0);
        column.addView(fingerprintButton);
        column.addView(button(activity.getString(R.string.lock_cancel), 2));
        addView(column, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        column.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, 3));
    }

    public final TextView button(String text, int variant) {
        TextView view = UiFactory.bodyText(activity, text, 15, UiFactory.colorOf(activity, R.color.accent));
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        view.setOnClickListener(new ClickDispatcher(this, variant));
        return view;
    }

    public final int dp(int value) {
        return UiFactory.dp(activity, value);
    }

    public final void setUnlockListener(Refreshable listener) {
        refreshable = listener;
    }

    public final void setCancelListener(Runnable listener) {
        actionCallback = listener;
    }

    public final void setAutoFingerprintEnabled(boolean enabled) {
        autoFingerprint = enabled;
    }

    public final boolean isLockShowing() {
        return visible && getVisibility() == View.VISIBLE;
    }

    public final void showLock() {
        visible = true;
        prepareUnlock();
        setVisibility(View.VISIBLE);
    }

    public final void animateIn() {
        setAlpha(0f);
        setVisibility(View.VISIBLE);
        animate().alpha(1f).setDuration(180).start();
    }

    /** Starts a fresh attempt: empty input, the pad or password field, and a running lockout. */
    public final void prepareUnlock() {
        active = true;
        generation++;
        ready = false;
        pinMode = LockManager.prefs(activity).getBoolean("lock_pin_mode", true);
        keypad.setVisibility(pinMode ? View.VISIBLE : View.GONE);
        dots.setVisibility(pinMode ? View.VISIBLE : View.GONE);
        password.setVisibility(pinMode ? View.GONE : View.VISIBLE);
        continueButton.setVisibility(pinMode ? View.GONE : View.VISIBLE);
        fingerprintButton.setVisibility(LockManager.prefs(activity).getString("lock_fp_chain", null) != null ? View.VISIBLE : View.GONE);
        locked = false;
        clearState();
        if (LockManager.lockoutRemaining(activity, LockManager.prefs(activity)) > 0) applyLockout();
        else if (autoFingerprint) handler.post(this::autoPrompt);
        refresh();
    }

    public final void hideLock() {
        visible = false;
        active = false;
        generation++;
        finishSuccess();
        clearState();
        handler.removeCallbacks(lockoutRefresher);
        setVisibility(View.GONE);
    }

    /** Back to an empty attempt, keeping a running lockout. */
    public final void reset() {
        resetInput();
        if (!locked) showMessage("");
        refresh();
    }

    public final void refresh() {
        if (pendingMessage != null) message.setText(pendingMessage);
        updateDots();
        updateKeys();
    }

    public final void submit() {
        if (locked || ready) return;
        if (!pinMode) {
            input.setLength(0);
            input.append(password.getText());
        }
        if (input.length() == 0) return;
        generation++;
        ready = true;
        new Thread(new LockVerifyTask(this, input.toString(), generation), "lock-verify").start();
    }

    public final void beginCheck() {
        ready = false;
    }

    /** Ends a running fingerprint prompt. */
    public final void finishSuccess() {
        if (cancelSignal != null) cancelSignal.cancel();
        finishRequest(this);
    }

    public final void clearState() {
        pendingMessage = null;
        message.setText("");
        resetInput();
    }

    public final void resetInput() {
        input.setLength(0);
        password.setText("");
        updateDots();
    }

    public final void applyLockout() {
        locked = true;
        resetInput();
        updateKeys();
        handler.removeCallbacks(lockoutRefresher);
        handler.post(lockoutRefresher);
    }

    public final void showMessage(String text) {
        pendingMessage = locked ? text : null;
        message.setText(text);
    }

    public final void showErrorRes(int res) {
        showMessage(activity.getString(res));
    }

    public final void updateDots() {
        for (int i = 0; i < dots.getChildCount(); i++) {
            ((TextView) dots.getChildAt(i)).setText(i < input.length() ? "●" : "○");
        }
    }

    public final void updateKeys() {
        keypad.setAlpha(locked ? 0.4f : 1f);
        password.setEnabled(!locked);
        continueButton.setEnabled(!locked);
    }

    /** The automatic prompt, started only if still wanted when it runs: going away turns it off. */
    public final void autoPrompt() {
        if (autoFingerprint && isLockShowing()) startFingerprint();
    }

    /** Back in front (the window has the focus again), the locked panel prompts by itself again. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !autoFingerprint) {
            autoFingerprint = true;
            autoPrompt();
        }
    }

    public final void onPrimaryClick() {
        startFingerprint();
    }

    public final void onSecondaryClick() {
        submit();
    }

    /** Opens the fingerprint prompt on the stored key's cipher; its outcome reaches PendingRefresh. */
    public final void startFingerprint() {
        if (pending || locked || !LockManager.canUseFingerprint(activity)) return;
        Cipher cipher;
        try {
            cipher = LockManager.fingerprintCipher(activity);
        } catch (Exception e) {
            showErrorRes(R.string.lock_error_fingerprint_expired);
            return;
        }
        if (cipher == null) return;
        pending = true;
        blocked = true;
        requestToken++;
        cancelSignal = new CancellationSignal();
        PendingRefresh callback = new PendingRefresh(this, requestToken);
        if (Build.VERSION.SDK_INT >= 28) {
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle(activity.getString(R.string.lock_fingerprint_option))
                    .setNegativeButton(activity.getString(R.string.lock_cancel), activity.getMainExecutor(), (d, w) -> callback.onFinished(-1))
                    .build();
            prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), cancelSignal, activity.getMainExecutor(), new FingerprintAuthCallback(activity, callback));
        } else {
            FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
            manager.authenticate(new FingerprintManager.CryptoObject(cipher), cancelSignal, 0, new FingerprintManagerCallback(activity, callback), handler);
        }
    }

    /** The prompt has ended, whatever its outcome. */
    public static void finishRequest(CollapsiblePanel panel) {
        panel.pending = false;
        panel.blocked = false;
        panel.cancelSignal = null;
    }
}
