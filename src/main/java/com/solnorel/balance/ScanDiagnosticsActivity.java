/*
 * The scan report screen. render reads the inbox off the UI thread (ScanTask 1), and the report
 * comes back as a DeferredUiTask that fills contentLayout with cards: how many messages were
 * recognized, the count per recognized bank, and the senders whose messages were not read or not
 * recognized, each row opening SenderShareActivity with that sender's samples. Without SMS access
 * it shows a card that opens the app's settings (ScanTask 2). Like the other secondary screens it
 * sits under the lock panel while the app lock is engaged.
 */
package com.solnorel.balance;

import app.core.AmountFormatter;
import app.core.CollapsiblePanel;
import app.core.DialogClickListener;
import app.core.InsetsPaddingListener;
import app.core.LockManager;
import app.core.MovementGroup;
import app.core.ScanTask;
import app.core.TaskAdapter;
import app.core.UiFactory;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ScanDiagnosticsActivity extends Activity {
    /** The TaskAdapter kind that renders this screen again once the lock panel is passed. */
    public static final int MODE = 14;
    /** The ScanTask mode of the retry button: any mode but 0, 1 and 2 renders the screen again. */
    public static final int DEFAULT_FLAG = 3;

    public CollapsiblePanel lockOverlay;
    public LinearLayout contentLayout;
    /**
     * READ_SMS is granted but the system's SMS app-op is not allowed, so the inbox may answer with
     * only some messages; the report then says so.
     */
    public boolean smsRestricted;
    public int bgColor;
    public int panelColor;
    public int foregroundColor;
    public int mutedColor;
    public int accentColor;
    public int heroColor;

    public final int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(UiFactory.applyLanguage(UiFactory.applyFontScale(base)));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.applyUserTheme(this);
        UiFactory.applyColorScheme(this);
        bgColor = UiFactory.colorOf(this, R.color.bg);
        panelColor = UiFactory.colorOf(this, R.color.panel);
        foregroundColor = UiFactory.colorOf(this, R.color.fg);
        mutedColor = UiFactory.colorOf(this, R.color.muted);
        accentColor = UiFactory.colorOf(this, R.color.accent);
        heroColor = UiFactory.colorOf(this, R.color.hero);
        getWindow().setStatusBarColor(bgColor);
        getWindow().setNavigationBarColor(bgColor);
        getWindow().setBackgroundDrawable(new ColorDrawable(bgColor));
        boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, 7));
        FrameLayout rootFrame = new FrameLayout(this);
        setContentView(rootFrame);
        rootFrame.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lockOverlay = new CollapsiblePanel(this);
        lockOverlay.setUnlockListener(new TaskAdapter(this, MODE));
        lockOverlay.setCancelListener(new ScanTask(this, 0));
        rootFrame.addView(lockOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lockOverlay.setVisibility(View.GONE);
        applyScreenSecurity();

        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = makeText(rtl ? "›" : "‹", 28, foregroundColor);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(getString(R.string.about_back));
        back.setOnClickListener(v -> finish());
        topBar.addView(back, new LinearLayout.LayoutParams(dp(42), dp(48)));
        TextView title = makeText(getString(R.string.scan_diag_title), 24, foregroundColor);
        title.setTypeface(UiFactory.mediumTypeface(this));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMarginStart(dp(10));
        topBar.addView(title, titleParams);
        column.addView(topBar, marginParams(0, 0, 0, 8));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        render();
    }

    /**
     * Starts a fresh scan, showing the reading status until the report arrives; without SMS
     * access it offers the app's settings instead.
     */
    public final void render() {
        contentLayout.removeAllViews();
        if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            LinearLayout card = makeCard();
            card.addView(makeBody(getString(R.string.permission_settings_message)), marginParams(2, 0, 2, 12));
            card.addView(makeButton(getString(R.string.permission_open_settings), new ScanTask(this, 2)));
            contentLayout.addView(card);
            return;
        }
        AppOpsManager ops = getSystemService(AppOpsManager.class);
        smsRestricted = ops.checkOpNoThrow(AppOpsManager.OPSTR_READ_SMS, Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED;
        contentLayout.addView(makeBody(getString(R.string.status_reading_sms)), marginParams(2, 8, 2, 8));
        new Thread(new ScanTask(this, 1), "scan-diagnostics").start();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Back from the app's settings, the SMS access may have changed.
        render();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A lock that fell due while the app was away takes effect before the panel is set.
        LockManager.attachForeground(this);
        if (LockManager.prefs(this).getBoolean("lock_enabled", false) && LockManager.locked) {
            lockOverlay.showLock();
        } else {
            lockOverlay.hideLock();
        }
        applyScreenSecurity();
    }

    @Override
    public final void onPause() {
        // Leaving starts the away time; a lock already engaged covers the screen at once.
        if (LockManager.prefs(this).getBoolean("lock_enabled", false)) {
            LockManager.recordBackground(this);
            if (LockManager.locked) {
                lockOverlay.showLock();
                lockOverlay.setAutoFingerprintEnabled(false);
            }
        }
        applyScreenSecurity();
        super.onPause();
    }

    @Override
    public final void onStop() {
        if (LockManager.prefs(this).getBoolean("lock_enabled", false) && LockManager.isLockRequired()) {
            lockOverlay.showLock();
            lockOverlay.setAutoFingerprintEnabled(false);
        }
        applyScreenSecurity();
        super.onStop();
    }

    public final void applyScreenSecurity() {
        if (LockManager.prefs(this).getBoolean("lock_enabled", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * One sender: its address, with its bank's name under it when withBank is set and the sender
     * has a bank, and its message count; a tap opens SenderShareActivity with its samples.
     */
    public final void addSenderRow(LinearLayout card, MovementGroup group, boolean withBank) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(4), dp(6), dp(4), dp(6));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView sender = makeText(group.key.isEmpty() ? "?" : group.key, 14, foregroundColor);
        sender.setMaxLines(1);
        sender.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        texts.addView(sender);
        if (withBank && group.label != null) {
            texts.addView(makeText(AmountFormatter.bankDisplayName(this, group.label), 12, mutedColor));
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView count = makeText(String.valueOf(group.count), 13, mutedColor);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countParams.setMarginStart(dp(10));
        row.addView(count, countParams);
        row.setBackground(UiFactory.pressableBackground(this, null));
        row.setOnClickListener(new DialogClickListener(this, group, 11));
        card.addView(row);
    }

    public final LinearLayout makeCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        card.setBackground(roundedBackground(panelColor, 15f));
        return card;
    }

    public final TextView makeText(String text, float sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(UiFactory.typeface(this));
        return view;
    }

    public final TextView makeBody(String text) {
        TextView body = makeText(text, 12, mutedColor);
        body.setLineSpacing(2, 1.05f);
        return body;
    }

    public final TextView makeCaption(String text) {
        TextView caption = makeText(text, 13, accentColor);
        caption.setTypeface(UiFactory.typeface(this), Typeface.BOLD);
        caption.setPadding(dp(2), 0, dp(2), dp(6));
        return caption;
    }

    public final TextView makeButton(String text, Runnable action) {
        TextView button = makeText(text, 14, foregroundColor);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(16), dp(11), dp(16), dp(11));
        button.setBackground(roundedBackground(heroColor, 13f));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    public final GradientDrawable roundedBackground(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    public final LinearLayout.LayoutParams marginParams(int start, int top, int end, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(start), dp(top), dp(end), dp(bottom));
        return params;
    }
}
