/*
 * The about screen: a back button, the app's name and version, and buttons that show the release
 * notes (read from res/raw/release_notes by AboutClickListener 1) and open onboarding again. Seven
 * taps on the name unlock a small debug menu. Like the other secondary screens it sits under the
 * lock panel, which covers it while the app lock is engaged, and it sets FLAG_SECURE while the lock
 * is on.
 */
package com.solnorel.balance;

import app.core.AboutClickListener;
import app.core.CheckedChangeHandler;
import app.core.CollapsiblePanel;
import app.core.DispatchTask;
import app.core.InsetsPaddingListener;
import app.core.LockManager;
import app.core.TaskAdapter;
import app.core.UiFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AboutActivity extends Activity {
    /** The TaskAdapter kind that renders this screen again once the lock panel is passed. */
    public static final int MODE = 0;

    public CollapsiblePanel panel;
    public LinearLayout content;
    /** Taps on the app name toward the debug menu; AboutClickListener counts them. */
    public int tapCount;
    public int bgColor;
    public int fgColor;
    public int mutedColor;
    public int heroColor;

    /** Rounds to the nearest pixel, like the other screens' dpToPx. */
    public final int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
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
        fgColor = UiFactory.colorOf(this, R.color.fg);
        mutedColor = UiFactory.colorOf(this, R.color.muted);
        heroColor = UiFactory.colorOf(this, R.color.hero);
        getWindow().setStatusBarColor(bgColor);
        getWindow().setNavigationBarColor(bgColor);
        getWindow().setBackgroundDrawable(new ColorDrawable(bgColor));

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, 0));
        FrameLayout rootFrame = new FrameLayout(this);
        setContentView(rootFrame);
        rootFrame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The lock panel goes on top of the content and stays hidden until onStart decides.
        panel = new CollapsiblePanel(this);
        panel.setUnlockListener(new TaskAdapter(this, MODE));
        panel.setCancelListener(new DispatchTask(this, 0));
        rootFrame.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panel.setVisibility(View.GONE);
        applyScreenSecurity();
        render();
    }

    /** Builds the screen's content again from scratch. */
    public final void render() {
        content.removeAllViews();
        boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        TextView back = makeText(rtl ? "›" : "‹", 28, fgColor);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(getString(R.string.about_back));
        back.setOnClickListener(new AboutClickListener(this, 0));
        content.addView(back, new LinearLayout.LayoutParams(dpToPx(42), dpToPx(48)));

        TextView name = makeText(getString(R.string.app_name), 28, fgColor);
        name.setTypeface(UiFactory.mediumTypeface(this));
        name.setGravity(Gravity.CENTER);
        name.setOnClickListener(new AboutClickListener(this, 3));
        content.addView(name, marginParams(0, 24, 0, 4));
        String versionName = "unknown";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        TextView version = makeText(getString(R.string.about_version, versionName), 14, mutedColor);
        version.setGravity(Gravity.CENTER);
        content.addView(version, marginParams(0, 0, 0, 24));

        content.addView(makeButton(R.string.about_whats_new, new AboutClickListener(this, 1)), marginParams(0, 0, 0, 10));
        content.addView(makeButton(R.string.about_show_onboarding, new AboutClickListener(this, 2)), marginParams(0, 0, 0, 10));
    }

    /** The debug menu: a switch that opens every history group expanded. */
    public final void showDebugMenu() {
        CheckBox expandAll = new CheckBox(this);
        expandAll.setText(R.string.debug_expand_all_history);
        expandAll.setChecked(getSharedPreferences("balance_preferences", MODE_PRIVATE).getBoolean("expand_all_history", false));
        expandAll.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
        expandAll.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        showDialog(new AlertDialog.Builder(this).setTitle(R.string.debug_menu_title).setView(expandAll)
                .setPositiveButton(R.string.about_whats_new_close, null).create());
    }

    public final void showDialog(Dialog dialog) {
        dialog.show();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A lock that fell due while the app was away takes effect before the panel is set.
        LockManager.attachForeground(this);
        // Covered whenever the lock is on and engaged; otherwise a panel left from onStop goes.
        if (LockManager.prefs(this).getBoolean("lock_enabled", false) && LockManager.locked) {
            panel.showLock();
        } else {
            panel.hideLock();
        }
        applyScreenSecurity();
    }

    @Override
    public final void onPause() {
        // Leaving starts the away time; a lock already engaged covers the screen at once.
        if (LockManager.prefs(this).getBoolean("lock_enabled", false)) {
            LockManager.recordBackground(this);
            if (LockManager.locked) {
                panel.showLock();
                panel.setAutoFingerprintEnabled(false);
            }
        }
        applyScreenSecurity();
        super.onPause();
    }

    @Override
    public final void onStop() {
        if (LockManager.prefs(this).getBoolean("lock_enabled", false) && LockManager.isLockRequired()) {
            panel.showLock();
            panel.setAutoFingerprintEnabled(false);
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

    public final TextView makeText(String text, float sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(UiFactory.typeface(this));
        return view;
    }

    public final TextView makeButton(int text, View.OnClickListener listener) {
        TextView button = makeText(getString(text), 15, fgColor);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dpToPx(48));
        button.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        button.setBackground(UiFactory.pressableBackground(this, UiFactory.roundedRect(this, heroColor, 16f)));
        button.setOnClickListener(listener);
        return button;
    }

    public final LinearLayout.LayoutParams marginParams(int start, int top, int end, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(start), dpToPx(top), dpToPx(end), dpToPx(bottom));
        return params;
    }
}
