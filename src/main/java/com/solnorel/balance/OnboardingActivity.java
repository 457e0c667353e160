/*
 * Runs a paged onboarding flow built entirely in code. onCreate builds a fixed frame: a brand
 * line, a scrolling content area, progress dots and label, and back and next buttons. showStep
 * then rebuilds only the content area for the current step. onNextClicked and goBack move between
 * pages through the shared step, smsHandled and smsPending fields: a first run goes welcome, SMS
 * permission, banks, tools, and any other run goes welcome, banks, tools. The SMS page requests
 * READ_SMS and starts a one-time background scan, while the lifecycle callbacks raise a lock panel
 * and toggle FLAG_SECURE according to the lock_enabled preference.
 */
package com.solnorel.balance;

import app.core.AccessibilityHelper;
import app.core.ActivityTask;
import app.core.BackCallbackRegistrar;
import app.core.BackInvokedListener;
import app.core.BalanceStore;
import app.core.CollapsiblePanel;
import app.core.ContextHelper;
import app.core.CurrencyPrefs;
import app.core.DialogClickListener;
import app.core.DispatchTask;
import app.core.InsetsPaddingListener;
import app.core.LockManager;
import app.core.OnboardingSwipeListener;
import app.core.SmsOnboarding;
import app.core.TaskAdapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

public final class OnboardingActivity extends Activity {
    public static final int INITIAL_STEP = 0;
    public ScrollView scrollView;
    public CollapsiblePanel lockView;
    public LinearLayout contentLayout;
    public LinearLayout progressDots;
    public TextView progressLabel;
    public Button backButton;
    public Button nextButton;
    /**
     * Read once from the launching intent; it selects the four-page flow with the SMS page, and it
     * makes finishing record onboarding_seen and return a result.
     */
    public boolean firstRun;
    /**
     * Index of the page on screen, from 0 to 3; outside a first run onNextClicked and goBack only
     * ever reach 0, 2 and 3.
     */
    public int step;
    /**
     * Set once startSmsScan has run, whether or not permission was granted; it stops the
     * permission request from repeating and switches the SMS page caption to the denied text.
     */
    public boolean smsHandled;
    /**
     * True while the READ_SMS dialog is open; it blocks next and back and keeps next disabled
     * until onRequestPermissionsResult clears it.
     */
    public boolean smsPending;
    /**
     * Resolved in onCreate and reused by the view builders below, so those builders depend on
     * onCreate having set these colors first.
     */
    public int backgroundColor;
    public int foregroundColor;
    public int mutedColor;

    public float swipeStartX;
    public float swipeStartY;

    @Override
    public final void attachBaseContext(Context base) {
        // Wraps the base context with the stored language before any resource is read, so every
        // string and layout direction below follows that choice.
        super.attachBaseContext(ContextHelper.applyLanguage(ContextHelper.applyLanguage(base)));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextHelper.applyUserTheme(this);
        ContextHelper.applyColorScheme(this);
        firstRun = getIntent().getBooleanExtra("first_run", false);
        // Restores progress after recreation, such as rotation, using the keys onSaveInstanceState
        // writes; on a fresh start the fields keep their defaults and the flow opens at step 0.
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("onboarding_step", 0);
            smsHandled = savedInstanceState.getBoolean("onboarding_sms_handled");
            smsPending = savedInstanceState.getBoolean("onboarding_sms_pending");
        }
        // On API 33 and above a callback is also registered with the platform back dispatcher,
        // while onBackPressed covers older releases.
        if (Build.VERSION.SDK_INT >= 33) {
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            BackCallbackRegistrar.register(dispatcher, new BackInvokedListener(this));
        }

        backgroundColor = ContextHelper.colorOf(this, R.color.bg);
        foregroundColor = ContextHelper.colorOf(this, R.color.fg);
        mutedColor = ContextHelper.colorOf(this, R.color.muted);
        // The system bars and window background take the same color as the layout, so no
        // contrasting band shows around the content.
        getWindow().setStatusBarColor(backgroundColor);
        getWindow().setNavigationBarColor(backgroundColor);
        getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(24), dpToPx(10), dpToPx(24), dpToPx(16));
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, 6));
        FrameLayout layoutContainer = new FrameLayout(this);
        layoutContainer.setBackgroundColor(backgroundColor);
        setContentView(layoutContainer);
        // Wider screens get a centered column capped at 560dp; for example an 800dp-wide tablet
        // shows a 560dp column with 120dp on each side, while a 411dp phone uses the full width.
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                screenWidthDp > 560 ? dpToPx(560) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL);
        layoutContainer.addView(root, rootParams);
        // The lock panel is added after the root, so the FrameLayout draws it above all onboarding
        // content; it stays GONE until a lifecycle callback calls lock.
        lockView = new CollapsiblePanel(this);
        lockView.setUnlockListener(new TaskAdapter(this, 13));
        lockView.setCancelListener(new ActivityTask(this, 0));
        layoutContainer.addView(lockView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        lockView.setVisibility(View.GONE);
        updateSecureFlag();

        TextView brand = createTextView(getString(R.string.app_name), 18, foregroundColor);
        brand.setTypeface(ContextHelper.typeface(brand.getContext()), Typeface.BOLD);
        brand.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        brand.setMinimumHeight(dpToPx(48));
        root.addView(brand, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The scroll view takes all remaining height through zero height and weight 1, and
        // fillViewport lets short pages be centered vertically by showStep's gravity.
        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(0, dpToPx(16), 0, dpToPx(16));
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.setOnTouchListener(new OnboardingSwipeListener(this));
        root.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        progressDots = new LinearLayout(this);
        // The dots are hidden from accessibility services because progressLabel carries the same
        // progress as text.
        progressDots.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(
                dpToPx(100), ViewGroup.LayoutParams.WRAP_CONTENT);
        dotsParams.gravity = Gravity.CENTER_HORIZONTAL;
        dotsParams.topMargin = dpToPx(10);
        root.addView(progressDots, dotsParams);

        progressLabel = createTextView("", 13, mutedColor);
        progressLabel.setGravity(Gravity.CENTER);
        // A polite live region makes screen readers announce the new progress text each time
        // showStep replaces it.
        progressLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        progressLabel.setPadding(0, dpToPx(6), 0, dpToPx(8));
        root.addView(progressLabel);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        backButton = createButton(R.string.onboarding_back, new ActivityTask(this, 1));
        backButton.setTextColor(ContextHelper.colorOf(this, R.color.expressive_primary));
        actions.addView(backButton);

        nextButton = createButton(R.string.onboarding_next, new ActivityTask(this, 2));
        nextButton.setTextSize(17);
        nextButton.setMinHeight(dpToPx(56));
        nextButton.setTypeface(ContextHelper.typeface(nextButton.getContext()), Typeface.BOLD);
        nextButton.setTextColor(ContextHelper.colorOf(this, R.color.expressive_on_primary));
        nextButton.setGravity(Gravity.CENTER);
        nextButton.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
        // Next gets a filled, rounded ripple background in the primary color with a radius of 28,
        // while back stays borderless.
        Drawable nextBackground = ContextHelper.pressableBackground(this, ContextHelper.roundedRect(this,
                ContextHelper.colorOf(this, R.color.expressive_primary), 28));
        nextButton.setBackground(nextBackground);
        // Zero width with weight 1 lets next take whatever width back leaves, and the 8dp end
        // padding on back keeps the two apart.
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        backButton.setPaddingRelative(0, 0, dpToPx(8), 0);
        actions.addView(nextButton, nextParams);
        root.addView(actions);

        // Runs last because showStep needs contentLayout, progressDots, progressLabel and both
        // buttons to exist; it draws either the restored step or step 0.
        showStep(step);
    }

    @Override
    public final void onBackPressed() {
        // The system back key follows the same rules as the on-screen back button.
        goBack();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putInt("onboarding_step", step);
        outState.putBoolean("onboarding_sms_handled", smsHandled);
        outState.putBoolean("onboarding_sms_pending", smsPending);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // After LockManager.resumeSession, the panel is raised only when locking is enabled,
        // LockManager reports locked and the panel is not already showing, so a lock that is
        // already visible is not started again.
        LockManager.resumeSession();
        SharedPreferences prefs = LockManager.prefs(this);
        if (prefs.getBoolean("lock_enabled", false) && LockManager.locked
                && lockView != null && !lockView.isLockShowing()) {
            lockView.showLock();
        }
    }

    @Override
    public final void onPause() {
        Object lockState = LockManager.lock;
        SharedPreferences prefs = getSharedPreferences("balance_preferences", Context.MODE_PRIVATE);
        // With locking enabled the panel is raised as the activity leaves the foreground, so the
        // content is covered when the user returns, and automatic fingerprint prompting is turned
        // off for that lock.
        if (prefs.getBoolean("lock_enabled", false)) {
            LockManager.recordBackground(this);
            if (LockManager.locked) {
                lockView.showLock();
                lockView.setAutoFingerprintEnabled(false);
            }
        }
        updateSecureFlag();
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // On start the panel state is set in both directions: lock when locking is enabled and
        // LockManager reports locked, otherwise unlock, which also clears a panel left up by an
        // earlier stop.
        LockManager.attachForeground(this);
        SharedPreferences prefs = getSharedPreferences("balance_preferences", Context.MODE_PRIVATE);
        if (prefs.getBoolean("lock_enabled", false) && LockManager.locked) {
            lockView.showLock();
        } else {
            lockView.hideLock();
        }
        updateSecureFlag();
    }

    @Override
    public final void onStop() {
        // On stop the panel is raised when locking is enabled and LockManager.isLockRequired
        // returns true, and removed otherwise.
        SharedPreferences prefs = LockManager.prefs(this);
        if (prefs.getBoolean("lock_enabled", false) && LockManager.isLockRequired()) {
            lockView.showLock();
            lockView.setAutoFingerprintEnabled(false);
        } else {
            lockView.hideLock();
        }
        updateSecureFlag();
        super.onStop();
    }

    /**
     * Adds FLAG_SECURE whenever lock_enabled is set and clears it otherwise, which keeps the
     * window out of screenshots and blanks it in the recent apps view. It runs from onCreate,
     * onStart, onPause and onStop, so a change to the preference takes effect at the next
     * transition.
     */
    public final void updateSecureFlag() {
        SharedPreferences prefs = LockManager.prefs(this);
        boolean locked = prefs.getBoolean("lock_enabled", false);
        if (locked) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 11 is handled here, which is the READ_SMS request sent from
        // onNextClicked.
        if (requestCode != 11) return;
        // Cleared first so that next and back work again whatever the outcome.
        smsPending = false;
        boolean granted = hasSmsPermission();
        // An empty result means the request was interrupted. Without a grant the user stays on the
        // SMS page with next enabled to try again; any other outcome, granted or denied, continues
        // through startSmsScan to the banks page.
        if (grantResults.length == 0 && !granted) {
            nextButton.setEnabled(true);
            return;
        }
        startSmsScan();
    }

    public final void onNextClicked() {
        switch (step) {
            case 0:
                // Step 0 leads to the SMS page only on a first run; otherwise step 1 is skipped.
                showStep(firstRun ? 1 : 2);
                break;
            case 1:
                // Repeated taps are ignored while the permission dialog is open.
                if (smsPending) {
                    return;
                }
                // The first tap without permission requests it and disables next, and the answer
                // arrives in onRequestPermissionsResult. Once smsHandled is true a later tap goes
                // straight on even if permission was denied, so this page never asks twice.
                if (!smsHandled && !hasSmsPermission()) {
                    smsPending = true;
                    nextButton.setEnabled(false);
                    requestPermissions(new String[]{Manifest.permission.READ_SMS}, 11);
                    return;
                }
                startSmsScan();
                break;
            case 2:
                showStep(3);
                break;
            case 3:
                // A first run cannot finish until the SMS page has been passed.
                if (firstRun && !smsHandled) {
                    return;
                }
                if (firstRun) {
                    boolean storeLoaded = BalanceStore.loaded;
                    SharedPreferences prefs = getSharedPreferences("balance_preferences", Context.MODE_PRIVATE);
                    // Records that onboarding was seen and reports asked_sms to the caller; any
                    // other run just closes without setting a result.
                    prefs.edit().putBoolean("onboarding_seen", true).apply();
                    setResult(RESULT_OK, new Intent().putExtra("asked_sms", true));
                }
                finish();
                break;
        }
    }

    public final void goBack() {
        // Back is ignored while the permission dialog is open.
        if (smsPending) {
            return;
        }
        // While the lock panel is up, back sends the task to the background instead of changing
        // pages or closing behind the lock.
        if (lockView.isLockShowing()) {
            moveTaskToBack(true);
            return;
        }
        if (step == 0) {
            // On the first page a first run moves the task to the back instead of finishing, and
            // any other run simply closes.
            if (firstRun) {
                moveTaskToBack(true);
            } else {
                finish();
            }
            return;
        }
        // Mirrors onNextClicked: outside a first run, step 2 returns to 0 and skips the SMS page,
        // while a first run steps 3, 2, 1, 0 in order.
        showStep(!firstRun && step == 2 ? 0 : step - 1);
    }

    public final void startSmsScan() {
        // A scan starts only when permission is held and this activity has not handled SMS yet.
        // The synchronized check on SmsOnboarding.instance allows at most one scanner per process,
        // even across recreated activities, and the scanner is given the application context
        // rather than this activity.
        if (!smsHandled && hasSmsPermission()) {
            Context applicationContext = getApplicationContext();
            // Create the shared scanner once and run its first scan on a background thread.
            synchronized (SmsOnboarding.class) {
                if (SmsOnboarding.instance == null
                        && applicationContext.checkSelfPermission(Manifest.permission.READ_SMS)
                        == PackageManager.PERMISSION_GRANTED) {
                    SmsOnboarding.instance = new SmsOnboarding(applicationContext.getApplicationContext());
                    SmsOnboarding scanner = SmsOnboarding.instance;
                    new Thread(new DispatchTask(scanner, 4), "onboarding-scan").start();
                }
            }
        }
        // Marks the step handled whether or not a scan started, so a denial also moves on to the
        // banks page, which then shows the denied note.
        smsHandled = true;
        showStep(2);
    }

    public final boolean hasSmsPermission() {
        return checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each call discards and rebuilds the content area, so nothing from the previous page remains
     * and each page reflects the current permission and smsHandled state.
     */
    public final void showStep(int nextStep) {
        step = nextStep;
        contentLayout.removeAllViews();
        // The two hero pages are centered vertically in the viewport, and the denser list pages
        // start at the top.
        contentLayout.setGravity(step <= 1 ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        // Progress counts only the pages the flow visits. A first run shows step+1 of 4; otherwise
        // step 0 is 1 of 3 and steps 2 and 3 keep their numbers, giving 2 of 3 and 3 of 3.
        int stepCount = firstRun ? 4 : 3;
        int currentStep = firstRun ? step + 1 : (step == 0 ? 1 : step);
        switch (step) {
            case 0: {
                addHeroSection(R.mipmap.ic_launcher, R.string.onboarding_welcome_title,
                        R.string.onboarding_welcome_body, false);
                break;
            }
            case 1: {
                addHeroSection(R.drawable.ic_onboarding_sms, R.string.onboarding_sms_title,
                        R.string.onboarding_sms_body, true);
                // The SMS page caption shows the granted text when permission is held, the denied
                // text after a finished attempt without it, and nothing before the first request.
                if (hasSmsPermission()) {
                    addCaption(R.string.onboarding_sms_granted, foregroundColor);
                } else if (smsHandled) {
                    addCaption(R.string.onboarding_sms_denied, foregroundColor);
                }
                break;
            }
            case 2: {
                TextView title = createHeading(R.string.onboarding_banks_title, 30);
                contentLayout.addView(title, createMarginParams(0, dpToPx(8)));
                addDetailText(contentLayout, R.string.onboarding_banks_body, mutedColor);
                // On a first run without permission, the banks page repeats the denied note.
                if (firstRun && !hasSmsPermission()) {
                    addDetailText(contentLayout, R.string.onboarding_sms_denied, foregroundColor);
                }
                LinearLayout balanceExample = new LinearLayout(this);
                balanceExample.setOrientation(LinearLayout.VERTICAL);
                balanceExample.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(16));
                balanceExample.setBackground(createRoundedBackground(
                        ContextHelper.colorOf(this, R.color.expressive_primary_container), 20));
                int exampleTextColor = ContextHelper.colorOf(this, R.color.expressive_on_primary_container);
                TextView exampleLabel = createDirectionalText(getString(R.string.onboarding_balance_example), 13, exampleTextColor);
                balanceExample.addView(exampleLabel);
                // A sample card shows a fixed amount formatted with the user's currency settings,
                // followed by the currency label.
                TextView balance = createDirectionalText(CurrencyPrefs.formatAmount(this, 2_450_000L), 32, exampleTextColor);
                balance.setTypeface(ContextHelper.typeface(this), Typeface.BOLD);
                balanceExample.addView(balance, createMarginParams(dpToPx(4), dpToPx(4)));
                TextView currency = createDirectionalText(CurrencyPrefs.currencyLabel(this), 13, exampleTextColor);
                balanceExample.addView(currency);
                contentLayout.addView(balanceExample, createMarginParams(dpToPx(6), dpToPx(12)));
                addFeatureRow(R.drawable.ic_onboarding_history, null, R.string.onboarding_history_title,
                        R.string.onboarding_history_body);
                addFeatureRow(R.drawable.ic_visibility, null, R.string.onboarding_mask_title,
                        R.string.onboarding_mask_body);
                // Passing 0 as the icon resource makes the row draw this text glyph in place of an
                // image.
                addFeatureRow(0, "\u22EE", R.string.onboarding_exclude_title,
                        R.string.onboarding_exclude_body);
                break;
            }
            case 3: {
                contentLayout.addView(createHeading(R.string.onboarding_tools_title, 30),
                        createMarginParams(0, dpToPx(8)));
                addFeatureRow(R.drawable.ic_cash, null, R.string.onboarding_cash_title,
                        R.string.onboarding_cash_body, R.string.onboarding_cash_visibility);
                addFeatureRow(0, "\u2713", R.string.onboarding_commitments_title,
                        R.string.onboarding_commitments_body, R.string.onboarding_commitments_visibility);
                break;
            }
        }

        // Scrolls back to the top so a new page does not open at the previous page's scroll
        // offset.
        scrollView.scrollTo(0, 0);
        progressLabel.setText(getString(R.string.onboarding_progress, currentStep, stepCount));

        progressDots.removeAllViews();
        // Adds one bar per counted page, each with weight 1 inside the 100dp strip, filled with
        // the primary color up to currentStep; for example a first run on step 1 fills bars 1 and
        // 2 of 4.
        for (int dot = 1; dot <= stepCount; dot++) {
            View view = new View(this);
            GradientDrawable bg = createRoundedBackground(
                    ContextHelper.colorOf(this, dot <= currentStep ? R.color.expressive_primary : R.color.expressive_surface_container_high),
                    3);
            view.setBackground(bg);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(4), 1f);
            if (dot > 1) {
                params.setMarginStart(dpToPx(6));
            }
            progressDots.addView(view, params);
        }

        // The spoken description joins the progress text with the current page title, so this
        // title choice must stay in step with the cases above.
        int titleRes = step == 3 ? R.string.onboarding_tools_title :
                step == 2 ? R.string.onboarding_banks_title :
                        step == 1 ? R.string.onboarding_sms_title : R.string.onboarding_welcome_title;
        progressLabel.setContentDescription(getString(R.string.onboarding_progress_topic,
                progressLabel.getText(), getString(titleRes)));
        backButton.setVisibility(step == 0 ? View.GONE : View.VISIBLE);
        // Next stays disabled across a rebuild while a permission request is pending.
        nextButton.setEnabled(!smsPending);
        if (step == 3) {
            // The last page's label depends on the run type, and step 1 reads as an SMS request
            // until permission is held or the step has been handled.
            nextButton.setText(firstRun ? R.string.onboarding_continue : R.string.onboarding_done);
        } else {
            nextButton.setText(step == 1 && !smsHandled && !hasSmsPermission()
                    ? R.string.onboarding_allow_sms
                    : R.string.onboarding_next);
        }
    }

    /** Draws the current page again once the lock panel is passed. */
    public final void render() {
        showStep(step);
    }

    /**
     * Builds the large icon, centered heading and body caption used by steps 0 and 1. With center
     * true the icon is an 80dp tinted glyph on a rounded container; otherwise it is shown untinted
     * at 112dp. The image is skipped by accessibility because the heading carries its meaning.
     */
    public final void addHeroSection(int icon, int title, int body, boolean center) {
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (center) {
            image.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
            image.setImageTintList(ColorStateList.valueOf(
                    ContextHelper.colorOf(this, R.color.expressive_on_primary_container)));
            image.setBackground(createRoundedBackground(
                    ContextHelper.colorOf(this, R.color.expressive_primary_container), 28));
        }
        int iconSize = dpToPx(center ? 80 : 112);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageParams.bottomMargin = dpToPx(24);
        contentLayout.addView(image, imageParams);

        TextView heading = createHeading(title, 34);
        heading.setGravity(Gravity.CENTER);
        contentLayout.addView(heading, createMarginParams(0, dpToPx(10)));
        addCaption(body, mutedColor);
    }

    /**
     * A centered 18sp line used for hero body text and the SMS status notes, added to
     * contentLayout with a 12 bottom margin.
     */
    public final void addCaption(int text, int color) {
        TextView caption = createDirectionalText(getString(text), 18, color);
        caption.setGravity(Gravity.CENTER);
        caption.setLineSpacing(dpToPx(4), 1f);
        contentLayout.addView(caption, createMarginParams(0, dpToPx(12)));
    }

    /**
     * Appends a divider and then a row holding a 40dp icon box and a text column with a title and
     * one muted line per detail resource. An iconResource of 0 means no image, and fallbackIcon is
     * then drawn as text in the same box, so callers pass one of the two.
     */
    public final void addFeatureRow(int iconResource, String fallbackIcon, int title, int... details) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, dpToPx(12), 0, 0);

        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        View iconView;
        int primaryContainer = ContextHelper.colorOf(this, R.color.expressive_primary_container);
        int onPrimaryContainer = ContextHelper.colorOf(this, R.color.expressive_on_primary_container);
        if (iconResource != 0) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(iconResource);
            imageView.setImageTintList(ColorStateList.valueOf(onPrimaryContainer));
            imageView.setPadding(dpToPx(9), dpToPx(9), dpToPx(9), dpToPx(9));
            iconView = imageView;
        } else {
            TextView textView = createTextView(fallbackIcon, 21, onPrimaryContainer);
            textView.setGravity(Gravity.CENTER);
            iconView = textView;
        }
        iconView.setBackground(createRoundedBackground(primaryContainer, 12));
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        int iconSize = dpToPx(40);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        row.addView(iconView, iconParams);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.setMarginStart(dpToPx(14));
        TextView titleView = createHeading(title, 19);
        textLayout.addView(titleView);
        for (int detail : details) {
            addDetailText(textLayout, detail, mutedColor);
        }
        row.addView(textLayout, textParams);
        // The divider goes in before the row, so each row is separated from whatever comes before
        // it, including a heading or the sample card.
        View divider = new View(this);
        divider.setBackgroundColor(ContextHelper.colorOf(this, R.color.divider));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
        contentLayout.addView(divider, dividerParams);
        contentLayout.addView(row, createMarginParams(0, dpToPx(6)));
    }

    /**
     * Adds one body line to the given container, which need not be contentLayout; feature rows use
     * this to nest their details.
     */
    public final void addDetailText(LinearLayout target, int text, int color) {
        TextView detail = createDirectionalText(getString(text), 16, color);
        detail.setIncludeFontPadding(false);
        detail.setLineSpacing(dpToPx(3), 1.05f);
        target.addView(detail, createMarginParams(dpToPx(4), dpToPx(8)));
    }

    /**
     * Converts dp to pixels using the screen density, rounding to the nearest pixel; for example
     * 10dp at density 2.625 gives 26.25 + 0.5 = 26.75, truncated to 26, and 24dp at density 2
     * gives exactly 48.
     */
    public final int dpToPx(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Headings come from ContextHelper and are flagged as accessibility headings from API 28,
     * where that call exists, so screen readers can jump between them.
     */
    public final TextView createHeading(int text, int size) {
        TextView heading = ContextHelper.titleText(this, getString(text), size);
        heading.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) {
            AccessibilityHelper.markAsHeading(heading);
        }
        return heading;
    }

    /**
     * Returns full-width, wrap-height params with the given top and bottom margins, which callers
     * pass in pixels already converted with dpToPx.
     */
    public final LinearLayout.LayoutParams createMarginParams(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, top, 0, bottom);
        return params;
    }

    /**
     * Every button is borderless, mixed case and at least 48dp tall, and its click runs the given
     * action through a DialogClickListener built with this activity.
     */
    public final Button createButton(int text, Runnable action) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(14);
        button.setTextColor(foregroundColor);
        button.setTypeface(ContextHelper.typeface(this));
        button.setMinHeight(dpToPx(48));
        button.setOnClickListener(new DialogClickListener(this, action, 10));
        return button;
    }

    /**
     * Forces the paragraph direction instead of deriving it from the text's own characters, so
     * every text built here lays out in the locale's direction.
     */
    public final TextView createDirectionalText(String text, float size, int color) {
        TextView view = createTextView(text, size, color);
        // Follow the layout direction of the current locale.
        view.setTextDirection(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? View.TEXT_DIRECTION_RTL
                : View.TEXT_DIRECTION_LTR);
        return view;
    }

    /**
     * A solid fill whose corner radius is given in dp and converted here.
     */
    public final GradientDrawable createRoundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(radius));
        return drawable;
    }

    /**
     * The base factory for every text view in this activity: it sets the text, the size in sp and
     * the color, and applies the app typeface.
     */
    public final TextView createTextView(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(ContextHelper.typeface(this));
        return view;
    }
}
