/*
 * Runs the main balance screen. `onCreate` stacks three full-screen layers in one FrameLayout: the
 * balance summary view at the bottom, the dashboard controller in the middle and the lock overlay
 * on top. The lifecycle callbacks keep these layers in step with the stored lock setting, the
 * static `LockManager` state, the SMS content observer and the read-SMS permission flow. Every
 * dialog goes through `showDialog`, so only one is tracked at a time, and `dismissDialogs` can
 * close it together with the progress dialog and the history job. Work off the main thread is
 * submitted to one shared single-thread executor, so those tasks run one after another in
 * submission order.
 */
package com.solnorel.balance;

import app.core.AccessibilityHelper;
import app.core.AccountBalance;
import app.core.ActionDialogClickListener;
import app.core.ActionRunnable2;
import app.core.BackgroundTask2;
import app.core.BalanceObserver;
import app.core.BalanceView;
import app.core.BiometricCompat;
import app.core.CashLock;
import app.core.ChoiceListAdapter;
import app.core.CheckedChangeHandler;
import app.core.CollapsiblePanel;
import app.core.CommitmentReminderJobs;
import app.core.ConfirmChoiceListener;
import app.core.CurrencyPrefs;
import app.core.CurrencySpinnerListener;
import app.core.RenderState;
import app.core.BackupDialogShowListener;
import app.core.DismissListener;
import app.core.HistoryDialogController;
import app.core.HistoryWarmup;
import app.core.InsetsPaddingListener;
import app.core.LockManager;
import app.core.LockTask;
import app.core.MainDialogListener;
import app.core.MultiClickListener;
import app.core.NamedThreadFactory;
import app.core.PinDialogShowListener;
import app.core.StaleDaysListener;
import app.core.TaskAdapter;
import app.core.TaskRunnable;
import app.core.ThemeSelectionListener;
import app.core.LoadResult;
import app.core.UiFactory;
import app.core.UiUpdateTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * All fields are public, and nearly every listener and task built here takes this activity as a
 * constructor argument.
 */
public class MainActivity extends Activity {
    /**
     * Non-null exactly while an observer is registered. `registerSmsObserver` sets it, and
     * `onPause` unregisters it and sets it back to null.
     */
    public BalanceObserver smsObserver;
    /**
     * Incremented on every pause. It is volatile because `runGuarded` hands a snapshot to a task
     * that runs on the executor thread. For example, a snapshot of 3 taken before a pause no
     * longer equals the field, which is 4 after the pause.
     */
    public volatile int pauseCount;
    public BalanceView balanceView;
    public RenderState balanceController;
    public CollapsiblePanel lockView;
    /**
     * Set by `onResume` and consumed by `maybeRunPendingRefresh`. It is cleared just before the
     * warm-up call, so that call happens at most once per resume.
     */
    public boolean awaitingRefresh;
    /**
     * True only inside `onResume`'s try block, and only when the dashboard has no cached state.
     * The finally block always resets it.
     */
    public boolean refreshing;
    /**
     * True from the end of the onboarding check in `onResume` until `onPause`. `canInteract`,
     * `maybeRunPendingRefresh` and the permission result handler use it as a gate.
     */
    public boolean resumed;
    /**
     * Survives recreation through the saved instance state. While it is true, `onResume` returns
     * early, so `resumed` stays false and no refresh or observer setup happens.
     */
    public boolean onboardingPending;
    /**
     * Keeps `onResume` from asking for the SMS permission more than once per activity instance. It
     * is saved and restored with the instance state.
     */
    public boolean smsRequested;
    /**
     * The lock prompts read this flag to bail out. Nothing in this class sets it.
     */
    public boolean lockPrompting = false;
    /**
     * `promptLockChange` stores an action here. Every path that shows the lock screen
     * (`syncLockView`, `requiresUnlock`, `onResume`, result code 21) clears it first.
     */
    public LockTask pendingAction;
    /**
     * Set by `runGuarded` so a second guarded action is ignored while one is in flight. Nothing in
     * this class clears it.
     */
    public boolean lockInProgress;
    /**
     * `showProgress` sets these three fields together, and `dismissProgress` clears all three.
     */
    public AlertDialog progressDialog;
    public ProgressBar progressBar;
    public TextView progressMessage;
    /**
     * Read once and nulled when result code 20 arrives, whatever the outcome, so a stale name is
     * never reused for a later pick.
     */
    public String pendingBackupFile;
    /**
     * The dialog most recently passed to `showDialog`. Opening a new one dismisses the previous
     * one if it is still showing.
     */
    public AlertDialog currentDialog;
    public HistoryDialogController backgroundJob;
    /**
     * Static, so all activity instances share this single worker thread for the life of the
     * process. Tasks submitted from settings, resume and `runGuarded` never overlap.
     */
    public static final ExecutorService BACKGROUND_EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));

    /**
     * The two arrays are parallel. A click at list position 0 to 3 reaches `MainDialogListener`
     * mode 1 as that index, so reordering one array without the other changes which action runs.
     */
    public static void showDataDialog(MainActivity activity) {
        String[] labels = new String[] {
            activity.getString(R.string.backup_action_create),
            activity.getString(R.string.backup_action_restore),
            activity.getString(R.string.scan_reread_action),
            activity.getString(R.string.scan_reset_title)
        };
        int[] resIds = new int[] {
            R.string.data_create_summary,
            R.string.data_restore_summary,
            R.string.data_reread_summary,
            R.string.data_reset_summary
        };
        ChoiceListAdapter adapter = new ChoiceListAdapter(activity, activity, labels, labels, resIds);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.data_title))
            .setAdapter(adapter, new MainDialogListener(activity, 1))
            .create();
        // The list view is styled after `showDialog`, which has already replaced and tracked any
        // earlier dialog.
        activity.showDialog(dialog);
        ListView listView = dialog.getListView();
        listView.setDivider(null);
        listView.setDrawSelectorOnTop(true);
        // Applies 4dp above and 12dp below the list. At density 2.0 that is 8px and 24px.
        listView.setPaddingRelative(0, activity.dp(4.0F), 0, activity.dp(12.0F));
    }

    /**
     * Builds a scrollable settings dialog with appearance, format and dashboard sections. Each
     * spinner is preselected from the stored value before its listener is attached. When no stored
     * value matches, the spinner stays at position 0.
     */
    public static void showDisplaySettings(MainActivity activity) {
        LinearLayout layout = UiFactory.verticalLayout(activity);
        layout.setPaddingRelative(activity.dp(16.0F), activity.dp(4.0F), activity.dp(16.0F), activity.dp(8.0F));

        String[] themeLabels = new String[] {
            activity.getString(R.string.theme_system),
            activity.getString(R.string.theme_dark),
            activity.getString(R.string.theme_light)
        };
        String[] widgetThemeLabels = new String[] {
            activity.getString(R.string.theme_follow_app),
            activity.getString(R.string.theme_system),
            activity.getString(R.string.theme_dark),
            activity.getString(R.string.theme_light)
        };
        String[] languageCodes = UiFactory.languageCodes;
        // Assumes `languageCodes` has at least three entries. An empty code means the system
        // default. "en" and "fa" get fixed native names, and any other code is shown as the raw
        // code.
        String[] languageLabels = new String[3];
        for (int i = 0; i < 3; i++) {
            if (languageCodes[i].isEmpty()) {
                languageLabels[i] = activity.getString(R.string.language_system_default);
            } else {
                switch (languageCodes[i]) {
                    case "en":
                        languageLabels[i] = "English";
                        break;
                    case "fa":
                        languageLabels[i] = "فارسی";
                        break;
                    default:
                        languageLabels[i] = languageCodes[i];
                }
            }
        }
        String[] calendarLabels = new String[] {
            activity.getString(R.string.calendar_persian),
            activity.getString(R.string.calendar_gregorian)
        };
        String[] currencyLabels = new String[] {
            activity.getString(R.string.currency_toman),
            activity.getString(R.string.currency_rial),
            activity.getString(R.string.currency_custom)
        };

        Spinner themeSpinner = new Spinner(activity);
        ArrayAdapter<String> themeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, themeLabels);
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(themeAdapter);

        String currentTheme = UiFactory.getTheme(activity);
        // Checks only the first three theme modes. Their order must match `themeLabels`, because
        // the matching index is used as the spinner position.
        for (int i = 0; i < 3; i++) {
            if (UiFactory.themeModes[i].equals(currentTheme)) {
                themeSpinner.setSelection(i);
                break;
            }
        }
        themeSpinner.setOnItemSelectedListener(new ThemeSelectionListener(activity, 0));

        // There are eight labels, and the loop below is bounded by 8. `colorKeys` must list the
        // same colours in the same order.
        String[] colorKeys = UiFactory.colorKeys;
        String[] colorLabels = new String[] {
            activity.getString(R.string.theme_color_ocean),
            activity.getString(R.string.theme_color_violet),
            activity.getString(R.string.theme_color_rose),
            activity.getString(R.string.theme_color_forest),
            activity.getString(R.string.theme_color_sunset),
            activity.getString(R.string.theme_color_indigo),
            activity.getString(R.string.theme_color_coral),
            activity.getString(R.string.theme_color_berry)
        };

        Spinner colorSpinner = new Spinner(activity);
        // `colorAdapter` receives the labels twice and the keys once, in that argument order.
        ChoiceListAdapter colorAdapter = new ChoiceListAdapter(activity, activity, colorLabels, colorKeys, colorLabels);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinner.setAdapter(colorAdapter);

        String currentColor = UiFactory.getThemeColor(activity);
        for (int i = 0; i < 8; i++) {
            if (colorKeys[i].equals(currentColor)) {
                colorSpinner.setSelection(i);
                break;
            }
        }
        // Unlike the theme listener, this listener gets the key array, so it can map a position
        // back to a colour key.
        colorSpinner.setOnItemSelectedListener(new ThemeSelectionListener(activity, colorKeys, 1));

        Spinner widgetThemeSpinner = new Spinner(activity);
        ArrayAdapter<String> widgetThemeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, widgetThemeLabels);
        widgetThemeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widgetThemeSpinner.setAdapter(widgetThemeAdapter);

        // The widget theme is read directly from the "balance_theme" preferences, defaulting to
        // "app". The four `widgetThemeKeys` must line up with `widgetThemeLabels`: follow app,
        // system, dark, light.
        String currentWidgetTheme = activity.getSharedPreferences("balance_theme", MODE_PRIVATE).getString("widget_theme", "app");
        for (int i = 0; i < 4; i++) {
            if (UiFactory.widgetThemeKeys[i].equals(currentWidgetTheme)) {
                widgetThemeSpinner.setSelection(i);
                break;
            }
        }
        widgetThemeSpinner.setOnItemSelectedListener(new ThemeSelectionListener(activity, 2));

        Spinner languageSpinner = new Spinner(activity);
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, languageLabels);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        String currentLanguage = UiFactory.getLanguage(activity);
        for (int i = 0; i < 3; i++) {
            if (languageCodes[i].equals(currentLanguage)) {
                languageSpinner.setSelection(i);
                break;
            }
        }
        // Receives `languageCodes`, so the chosen position maps back to a code. Position 0 with an
        // empty code selects the system default.
        languageSpinner.setOnItemSelectedListener(new ThemeSelectionListener(activity, languageCodes, 3));

        Spinner calendarSpinner = new Spinner(activity);
        ArrayAdapter<String> calendarAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, calendarLabels);
        calendarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        calendarSpinner.setAdapter(calendarAdapter);
        // A calendar type of 2 selects position 1, the Gregorian label. Every other value,
        // including an unexpected one, selects position 0, the Persian label.
        calendarSpinner.setSelection(UiFactory.getRegion(activity) == 2 ? 1 : 0);
        calendarSpinner.setOnItemSelectedListener(new ThemeSelectionListener(activity, 4));

        String currencyPref = CurrencyPrefs.readCurrency(activity);
        boolean isCustom = false;

        final EditText customInput = new EditText(activity);
        customInput.setSingleLine(true);
        customInput.setHint(R.string.amount_custom_name);
        final TextView customHint = UiFactory.bodyText(activity, activity.getString(R.string.amount_custom_explanation), 13.0F, UiFactory.colorOf(activity, R.color.expressive_on_surface_variant));
        customInput.setInputType(InputType.TYPE_CLASS_TEXT);

        // Stored as "custom:<name>" for a user-defined currency
        if (currencyPref.startsWith("custom:")) {
            isCustom = true;
            customInput.setText(currencyPref.substring(7));
        }

        final Spinner currencySpinner = new Spinner(activity);
        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, currencyLabels);
        currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencySpinner.setAdapter(currencyAdapter);

        // "rial" maps to 1 and a custom value maps to 2. Anything else, including the default
        // currency or an unknown string, maps to 0.
        int currencySelection = "rial".equals(currencyPref) ? 1 : (isCustom ? 2 : 0);
        currencySpinner.setSelection(currencySelection);
        // The name field and its hint are shown only for a custom currency. From here on,
        // `CurrencySpinnerListener`, which holds both views, decides their visibility.
        customInput.setVisibility(isCustom ? View.VISIBLE : View.GONE);
        customHint.setVisibility(isCustom ? View.VISIBLE : View.GONE);
        currencySpinner.setOnItemSelectedListener(new CurrencySpinnerListener(activity, customInput, customHint));

        Spinner staleSpinner = new Spinner(activity);
        // Offers 0, 3, 7, 14 or 30 days. Zero gets the "off" label, and the other values use the
        // plural resource with the count as the format argument.
        int[] staleDaysValues = new int[] {0, 3, 7, 14, 30};
        String[] staleLabels = new String[staleDaysValues.length];
        for (int i = 0; i < staleLabels.length; i++) {
            if (staleDaysValues[i] == 0) {
                staleLabels[i] = activity.getString(R.string.stale_option_off);
            } else {
                staleLabels[i] = activity.getResources().getQuantityString(R.plurals.stale_days, staleDaysValues[i], staleDaysValues[i]);
            }
        }
        ArrayAdapter<String> staleAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, staleLabels);
        staleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staleSpinner.setAdapter(staleAdapter);

        // If the stored day count is not one of these values, no position matches and the spinner
        // stays on position 0, the "off" label.
        int currentStaleDays = CashLock.getStaleDays(activity);
        for (int i = 0; i < staleDaysValues.length; i++) {
            if (staleDaysValues[i] == currentStaleDays) {
                staleSpinner.setSelection(i);
                break;
            }
        }
        staleSpinner.setOnItemSelectedListener(new StaleDaysListener(activity, staleDaysValues));

        // The first section gets no top margin. Later sections get 12, passed through to
        // `UiFactory.marginParams` as the top value.
        LinearLayout appearanceSection = activity.addSection(layout, R.string.display_section_appearance, 0);
        activity.addSpinnerRow(appearanceSection, R.string.settings_theme_label, themeSpinner);
        activity.addSpinnerRow(appearanceSection, R.string.settings_color_label, colorSpinner);
        activity.addSpinnerRow(appearanceSection, R.string.settings_widget_theme_label, widgetThemeSpinner);

        LinearLayout formatSection = activity.addSection(layout, R.string.display_section_formats, 12);
        activity.addSpinnerRow(formatSection, R.string.settings_language_label, languageSpinner);
        activity.addSpinnerRow(formatSection, R.string.settings_calendar_label, calendarSpinner);
        activity.addSpinnerRow(formatSection, R.string.settings_currency_label, currencySpinner);
        // The 48dp minimum height matches the spinners and checkboxes, so all touch targets in the
        // dialog are the same size.
        customInput.setMinHeight(activity.dp(48.0F));
        // The custom name field and its explanation sit directly under the currency row, inside
        // the same card.
        formatSection.addView(customInput, UiFactory.marginParams(activity, 4.0F, 0.0F));
        formatSection.addView(customHint, UiFactory.marginParams(activity, 4.0F, 0.0F));

        final LinearLayout dashboardSection = activity.addSection(layout, R.string.display_section_dashboard, 12);
        activity.addSpinnerRow(dashboardSection, R.string.settings_stale_label, staleSpinner);

        CheckBox commitmentsCheckBox = new CheckBox(activity);
        commitmentsCheckBox.setText(activity.getString(R.string.settings_commitments_card_label));
        commitmentsCheckBox.setMinHeight(activity.dp(48.0F));
        commitmentsCheckBox.setChecked(CashLock.isCommitmentsCardEnabled(activity));
        commitmentsCheckBox.setOnCheckedChangeListener(new CheckedChangeHandler(activity, 1));
        dashboardSection.addView(commitmentsCheckBox, UiFactory.marginParams(activity, 4.0F, 0.0F));

        // Disabled until the background task has loaded its state
        final CheckBox cashCheckBox = new CheckBox(activity);
        cashCheckBox.setText(R.string.cash_dashboard_display);
        cashCheckBox.setMinHeight(activity.dp(48.0F));
        cashCheckBox.setEnabled(false);
        dashboardSection.addView(cashCheckBox, UiFactory.marginParams(activity, 0.0F, 0.0F));

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // The OK listener receives the currency spinner and the custom name field, mode 1. Cancel
        // has no listener, so it only closes the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.footer_display))
            .setView(scrollView)
            .setPositiveButton(android.R.string.ok, new ActionDialogClickListener(activity, currencySpinner, customInput, 1))
            .setNegativeButton(activity.getString(R.string.lock_cancel), null)
            .create();
        activity.showDialog(dialog);

        Context context = activity.getApplicationContext();
        // The application context is passed rather than the activity, and the task runs on the
        // shared executor. The dialog is shown before this line, so the task starts after the
        // dialog is already visible.
        BACKGROUND_EXECUTOR.execute(new TaskRunnable(activity, context, dialog, cashCheckBox, 1));
        // The click listener gets the same checkbox, context and dialog that the background task
        // got.
        cashCheckBox.setOnClickListener(new MultiClickListener(activity, cashCheckBox, context, dialog, 3));
    }

    /**
     * The selected tab gets an accent fill with on-primary text, and an unselected tab gets the
     * panel colour with muted text. A new drawable is created on every call, so tabs never share
     * one mutable background.
     */
    public final void styleTab(TextView view, boolean selected) {
        int bgColor = UiFactory.colorOf(this, selected ? R.color.accent : R.color.panel);
        GradientDrawable background = new GradientDrawable();
        background.setColor(bgColor);
        background.setCornerRadius(this.dp(12.0F));
        view.setBackground(background);
        view.setTextColor(selected ? UiFactory.colorOf(this, R.color.expressive_on_primary) : UiFactory.colorOf(this, R.color.muted));
    }

    /**
     * Always uses the short toast duration.
     */
    public final void showToast(int resId) {
        Toast.makeText(this, this.getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * 8192 is the `WindowManager` FLAG_SECURE bit. It is re-evaluated in `onCreate`, `onStart`,
     * `onPause`, `onStop` and `lockNow`, so the activity window follows the stored lock setting.
     */
    public final void updateSecureFlag() {
        // FLAG_SECURE while the app lock is enabled
        if (LockManager.prefs(this).getBoolean("lock_enabled", false)) {
            this.getWindow().addFlags(8192);
        } else {
            this.getWindow().clearFlags(8192);
        }
    }

    /**
     * Waits until resumed, alive and not loading. If the app is locked with the lock enabled, it
     * returns with the flag still set, so a later call can retry after unlocking.
     */
    public final void maybeRunPendingRefresh() {
        if (!this.awaitingRefresh || !this.resumed || this.isFinishing() || this.isDestroyed() || this.balanceView == null || this.balanceView.loading) return;
        SharedPreferences prefs = this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE);
        if (LockManager.locked && prefs.getBoolean("lock_enabled", false)) return;
        this.awaitingRefresh = false;
        HistoryWarmup.lockActivity(this);
    }

    /** End of a refresh run: the spinner settles and fades out, then what waited on the run goes on. */
    public final void finishRefresh() {
        this.balanceView.settleSpinner();
        this.maybeRunPendingRefresh();
    }

    @Override
    public final void attachBaseContext(Context context) {
        // Wraps the language context first and the font scale second, before any resources are
        // read. Every later `getString` and dimension therefore uses the chosen language and
        // scale.
        super.attachBaseContext(UiFactory.applyFontScale(UiFactory.applyLanguage(context)));
    }

    /**
     * Gives the spinner a generated id so `setLabelFor` can link the label to it for accessibility
     * services.
     */
    public final void addSpinnerRow(LinearLayout parent, int labelResId, Spinner spinner) {
        spinner.setId(View.generateViewId());
        spinner.setMinimumHeight(this.dp(48.0F));
        TextView label = UiFactory.bodyText(this, this.getString(labelResId), 14.0F, UiFactory.colorOf(this, R.color.expressive_on_surface_variant));
        label.setLabelFor(spinner.getId());

        // Label and spinner side by side only on wide screens with normal font scale
        Configuration config = this.getResources().getConfiguration();
        // For example, a 411dp-wide screen at font scale 1.0 puts label and spinner on one row
        // with 2:3 weights. The same screen at scale 1.3, or any screen under 360dp, stacks them.
        boolean sideBySide = config.screenWidthDp >= 360 && config.fontScale < 1.25F;

        LinearLayout row = UiFactory.verticalLayout(this);
        if (sideBySide) {
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0F);
            row.addView(label, labelParams);
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0F);
            spinnerParams.setMarginStart(this.dp(8.0F));
            row.addView(spinner, spinnerParams);
        } else {
            row.addView(label, UiFactory.marginParams(this, 0.0F, 0.0F));
            row.addView(spinner, UiFactory.marginParams(this, 0.0F, 0.0F));
        }

        // The first row in a card gets no top margin, and later rows get 4.
        parent.addView(row, UiFactory.marginParams(this, parent.getChildCount() == 0 ? 0.0F : 4.0F, 0.0F));
    }

    /**
     * Does nothing once the activity is finishing or destroyed. The new account and error flag
     * must be stored before `recomputeTotal`, which runs before the redraw and the dashboard
     * update.
     */
    public final void updateTotals(AccountBalance balance, boolean hasError) {
        if (this.isFinishing() || this.isDestroyed()) return;
        this.balanceView.totalAccount = balance;
        this.balanceView.hasLoadError = hasError;
        this.balanceView.recomputeTotal();
        this.balanceView.invalidate();
        this.balanceController.updateContent();
    }

    /**
     * Serves both creating and restoring a backup. A non-null `errorMsg` appears first, in the
     * negative colour, above the info text.
     */
    public final void showBackupPasswordDialog(boolean creating, Uri uri, String errorMsg) {
        EditText passwordInput = new EditText(this);
        passwordInput.setInputType(0x81); // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD
        passwordInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        passwordInput.setHint(this.getString(R.string.backup_password_hint));

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(24.0F), dp(8.0F), dp(24.0F), 0);

        if (errorMsg != null) {
            TextView errorView = new TextView(this);
            errorView.setText(errorMsg);
            errorView.setTextColor(UiFactory.colorOf(this, R.color.negative));
            errorView.setTextSize(13.0F);
            errorView.setPadding(0, 0, 0, dp(10.0F));
            container.addView(errorView);
        }

        TextView infoView = new TextView(this);
        infoView.setTextSize(13.0F);
        infoView.setText(this.getString(creating ? R.string.backup_password_info : R.string.backup_restore_info));
        infoView.setPadding(0, 0, 0, dp(10.0F));
        container.addView(infoView);
        container.addView(passwordInput);

        // The one-element array holds the confirm field, which exists only when creating.
        // `confirmInput` is null for a restore, and that null is passed on to the show listener.
        final EditText[] confirmInputHolder = new EditText[] {null};
        if (creating) {
            confirmInputHolder[0] = new EditText(this);
            confirmInputHolder[0].setInputType(0x81);
            confirmInputHolder[0].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            confirmInputHolder[0].setHint(this.getString(R.string.backup_password_confirm_hint));
            container.addView(confirmInputHolder[0]);
        }

        EditText confirmInput = confirmInputHolder[0];
        // The positive button gets no click listener here. `BackupDialogShowListener` receives the
        // dialog, uri, both fields, this activity and the creating flag.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(creating ? this.getString(R.string.backup_create_title) : this.getString(R.string.backup_restore_title))
            .setView(container)
            .setNegativeButton(this.getString(R.string.dialog_hard_refresh_cancel), null)
            .setPositiveButton(creating ? this.getString(R.string.backup_action_create) : this.getString(R.string.backup_restore_confirm), null)
            .create();

        dialog.setOnShowListener(new BackupDialogShowListener(dialog, uri, passwordInput, confirmInput, this, creating));
        this.showDialog(dialog);
    }

    /**
     * Returns false when not resumed, finishing, destroyed, showing the lock overlay, or when
     * `LockManager.locked` is set while the lock is enabled. A locked flag with the lock disabled
     * does not block.
     */
    public final boolean canInteract() {
        if (!this.resumed || this.isFinishing() || this.isDestroyed() || this.lockView.isLockShowing() || LockManager.locked && this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("lock_enabled", false)) return false;
        return true;
    }

    /**
     * Ignored while another guarded action is pending or interaction is blocked. `pauseCount` is
     * read on the main thread before submission, so the task gets the count from the moment of the
     * request.
     */
    public final void runGuarded(Runnable action, Consumer onPassed) {
        if (this.lockInProgress || !this.canInteract()) return;
        this.lockInProgress = true;
        int saveCount = this.pauseCount;
        Context context = this.getApplicationContext();
        BACKGROUND_EXECUTOR.execute(new BackgroundTask2(this, saveCount, context, action, onPassed, 2));
    }

    /**
     * Cancels the history job, dismisses the tracked dialog and forgets it, then closes the
     * progress dialog. It is called on destroy, on pause with auto-hide, and on pause with the
     * lock enabled.
     */
    public final void dismissDialogs() {
        if (this.backgroundJob != null) {
            this.backgroundJob.cancel();
        }
        if (this.currentDialog != null) {
            this.currentDialog.dismiss();
            this.currentDialog = null;
        }
        this.dismissProgress();
    }

    /**
     * `dismiss` can throw if the dialog's window is no longer attached. The exception is logged,
     * and the fields are cleared in every case.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.w("BalanceBackup", "progress dismiss failed", e);
            }
            progressDialog = null;
        }
        progressBar = null;
        progressMessage = null;
    }

    /**
     * Adds a section title and returns the card below it, which callers fill with rows. The title
     * is marked as a heading only on API 28 and later, where accessibility headings exist.
     */
    public final LinearLayout addSection(LinearLayout parent, int titleResId, int topMargin) {
        TextView title = UiFactory.createSectionTitle(this, this.getString(titleResId), 15.0F);
        title.setPaddingRelative(this.dp(4.0F), 0, this.dp(4.0F), 0);
        if (Build.VERSION.SDK_INT >= 28) {
            AccessibilityHelper.markHeading(title);
        }
        parent.addView(title, UiFactory.marginParams(this, topMargin, 6.0F));

        // Overrides `createCard`'s even 12dp padding with 12dp horizontal and 6dp vertical.
        LinearLayout card = this.createCard();
        card.setPaddingRelative(this.dp(12.0F), this.dp(6.0F), this.dp(12.0F), this.dp(6.0F));
        parent.addView(card, UiFactory.marginParams(this, 0.0F, 0.0F));
        return card;
    }

    /**
     * Rounds to the nearest pixel. For example, 12dp at density 2.625 gives 31.5 + 0.5 = 32.0,
     * which becomes 32, and 4dp gives 10.5 + 0.5 = 11.
     */
    public final int dp(float dp) {
        return (int)(dp * this.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Skipped while a lock prompt or the lock overlay is showing. Continue goes to
     * `MainDialogListener` mode 0, and Cancel just closes the dialog.
     */
    public final void showLockEnablePrompt() {
        if (this.lockPrompting || this.lockView.isLockShowing()) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(this.getString(R.string.lock_enable_title))
            .setMessage(this.getString(R.string.lock_enable_message))
            .setNegativeButton(this.getString(R.string.lock_cancel), null)
            .setPositiveButton(this.getString(R.string.lock_continue), new MainDialogListener(this, 0))
            .create();
        this.showDialog(dialog);
    }

    /**
     * With the lock disabled, this becomes the enable prompt. Otherwise the overlay is made
     * visible, prepared for unlocking and animated in, with `LockTask` mode 1 stored as the
     * pending action.
     */
    public final void promptLockChange() {
        if (this.lockPrompting || this.lockView.isLockShowing()) return;
        if (!this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("lock_enabled", false)) {
            this.showLockEnablePrompt();
            return;
        }
        this.pendingAction = new LockTask(this, 1);
        this.lockView.visible = true;
        this.lockView.prepareUnlock();
        this.lockView.animateIn();
    }

    /**
     * Sets the static lock flag first, so `updateSecureFlag` and `syncLockView` see the app as
     * locked and show the overlay.
     */
    public final void lockNow() {
        if (this.lockPrompting || this.lockView.isLockShowing()) return;
        if (!this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("lock_enabled", false)) {
            this.showLockEnablePrompt();
            return;
        }
        LockManager.locked = true;
        this.updateSecureFlag();
        this.syncLockView();
    }

    /**
     * The cash-only view calls `HistoryWarmup.warmUp` and adds "bank_filter" = "Cash" before
     * launching `HistoryActivity`. Nothing is launched when `canInteract` is false.
     */
    public final void openHistory(boolean cashOnly) {
        if (!this.canInteract()) return;
        Intent intent = new Intent(this, HistoryActivity.class);
        if (cashOnly) {
            HistoryWarmup.warmUp();
            intent.putExtra("bank_filter", "Cash");
        }
        this.startActivity(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 20 handles the picked backup destination. `clearPicker` runs before any
        // check, so it is paired with the pick even when the pick was cancelled.
        if (requestCode == 20) {
            LockManager.clearPicker();
            String fileName = this.pendingBackupFile;
            this.pendingBackupFile = null;
            // -1 is RESULT_OK. A cancelled pick, a missing uri, no pending file name or a locked
            // app ends here. In the locked case, `requiresUnlock` has already shown the lock
            // screen.
            if (resultCode != -1 || data == null || data.getData() == null || fileName == null || !this.requiresUnlock()) return;
            Uri uri = data.getData();
            this.showProgress(this.getString(R.string.backup_progress_creating));
            // The one-element array is shared with `LoadResult`, which can write a value
            // into it.
            long[] resultHolder = new long[] {0L};
            LoadResult output = new LoadResult(this, resultHolder);
            // Runs on its own new thread, not on `BACKGROUND_EXECUTOR`, so it does not queue
            // behind executor tasks.
            new Thread(new TaskRunnable(this, uri, fileName, output, 2)).start();
        } else if (requestCode == 21) {
            LockManager.clearPicker();
            if (resultCode != -1 || data == null || data.getData() == null) return;
            if (this.requiresUnlock()) {
                this.showBackupPasswordDialog(false, data.getData(), null);
            } else {
                this.pendingAction = null;
                if (this.lockView != null) this.lockView.showLock();
            }
        } else if (requestCode == 12) {
            this.onboardingPending = false;
            if (resultCode == -1 && data != null && data.getBooleanExtra("asked_sms", false)) {
                this.smsRequested = true;
                this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).edit().putBoolean("sms_permission_handled", true).apply();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are restored before the onboarding check below, so recreating the activity
        // during onboarding does not launch it a second time.
        if (savedInstanceState != null) {
            this.onboardingPending = savedInstanceState.getBoolean("onboarding_pending");
            this.smsRequested = savedInstanceState.getBoolean("sms_requested");
        }
        // The colour scheme and user theme are applied before any view is built, so every
        // `colorOf` call below resolves against them.
        UiFactory.applyColorScheme(this);
        UiFactory.applyUserTheme(this);
        CashLock.initialize(this);
        // On API 30 and later, the window stops fitting system windows, and the insets listener
        // installed below takes over padding.
        if (Build.VERSION.SDK_INT >= 30) {
            BiometricCompat.disableFitSystemWindows(this.getWindow());
        }
        this.getWindow().setStatusBarColor(UiFactory.colorOf(this, R.color.status_bar));
        this.getWindow().setNavigationBarColor(UiFactory.colorOf(this, R.color.nav_bar));
        this.getWindow().setBackgroundDrawable(new ColorDrawable(UiFactory.colorOf(this, R.color.bg)));
        this.balanceView = new BalanceView(this);
        // The summary view starts invisible and hidden from accessibility services.
        this.balanceView.setVisibility(View.INVISIBLE);
        this.balanceView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout root = new FrameLayout(this);
        this.setContentView(root);
        root.addView(this.balanceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.balanceView.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, 4));
        this.balanceController = new RenderState(this, this);
        root.addView(this.balanceController, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The lock overlay is added last, so it draws above both other layers. It starts GONE
        // until a lifecycle step decides to show it.
        this.lockView = new CollapsiblePanel(this);
        this.lockView.setUnlockListener(new TaskAdapter(this, 11));
        this.lockView.setCancelListener(new LockTask(this, 0));
        root.addView(this.lockView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.lockView.setVisibility(View.GONE);
        this.updateSecureFlag();
        // Onboarding starts only if it is not already pending and has never been seen. It uses
        // request code 12, which `onActivityResult` handles.
        if (!this.onboardingPending && !this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("onboarding_seen", false)) {
            this.onboardingPending = true;
            this.startActivityForResult(new Intent(this, OnboardingActivity.class).putExtra("first_run", true), 12);
        }
    }

    @Override
    public final void onDestroy() {
        // Closing the dialogs first means no dialog window is left attached to a destroyed
        // activity.
        this.dismissDialogs();
        if (this.balanceView != null) {
            // All three handler callbacks are removed so none runs after the activity is gone.
            this.balanceView.handler.removeCallbacks(this.balanceView.clipboardClearTask);
            this.balanceView.handler.removeCallbacks(this.balanceView.frameTick);
            this.balanceView.handler.removeCallbacks(this.balanceView.midnightTick);
            // Run the pending clear right away instead of dropping it
            if (this.balanceView.clipboardClearTask != null) {
                this.balanceView.clipboardClearTask.run();
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // `resumed` is cleared and `pauseCount` incremented first, so checks made after this point
        // see the paused state.
        this.resumed = false;
        ++this.pauseCount;
        HistoryDialogController job = this.backgroundJob;
        if (job != null) {
            job.cancel();
        }
        if (this.smsObserver != null) {
            this.getContentResolver().unregisterContentObserver(this.smsObserver);
            this.smsObserver = null;
        }
        // With auto-hide on, dialogs are closed and balances hidden before leaving, so they are
        // masked when the screen is seen next.
        if (this.balanceView != null) {
            SharedPreferences prefs = this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE);
            if (prefs.getBoolean("balances_auto_hide", false)) {
                this.dismissDialogs();
                this.balanceView.balancesHidden = true;
                this.balanceView.invalidate();
                if (this.balanceController != null) {
                    this.balanceController.updateContent();
                }
            }
        }
        // The midnight tick stops while paused. `onResume` schedules it again through
        // `scheduleMidnightRefresh`.
        if (this.balanceView != null) {
            this.balanceView.handler.removeCallbacks(this.balanceView.midnightTick);
        }
        // With the lock enabled, dialogs are closed and the background time is recorded. If
        // already locked, the overlay is shown with automatic fingerprint prompting turned off.
        if (this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("lock_enabled", false)) {
            this.dismissDialogs();
            LockManager.recordBackground(this);
            if (LockManager.locked) {
                this.lockView.showLock();
                this.lockView.setAutoFingerprintEnabled(false);
            }
        }
        this.updateSecureFlag();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 10 comes from `requestSmsPermission`. An empty result array means the request was
        // interrupted, so it neither marks the request handled nor counts as a grant.
        if (requestCode == 10) {
            if (grantResults.length > 0) {
                this.smsRequested = true;
                this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).edit().putBoolean("sms_permission_handled", true).apply();
            }
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Denied while the system still allows a rationale: offers to ask again, through mode
            // 7. Denied without a rationale: offers app settings, through mode 8. A grant shows no
            // dialog.
            if (!granted && this.shouldShowRequestPermissionRationale("android.permission.READ_SMS")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(R.string.permission_rationale_title));
                builder.setMessage(this.getString(R.string.permission_rationale_message));
                builder.setPositiveButton(this.getString(R.string.permission_ask_again), new MainDialogListener(this, 7));
                builder.setNegativeButton(android.R.string.cancel, null);
                this.showDialog(builder.create());
            } else if (!granted) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(R.string.permission_title));
                builder.setMessage(this.getString(R.string.permission_settings_message));
                builder.setPositiveButton(this.getString(R.string.permission_open_settings), new MainDialogListener(this, 8));
                builder.setNegativeButton(android.R.string.cancel, null);
                this.showDialog(builder.create());
            }
            // Refreshes only when resumed. `registerSmsObserver` checks the permission again, so
            // after a denial it adds no observer.
            if (this.resumed) {
                this.balanceView.refresh(false, false, true);
                this.registerSmsObserver();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Called even while onboarding is pending, before the early return that skips all the
        // other resume work.
        LockManager.resumeSession();
        if (this.onboardingPending) return;
        this.resumed = true;
        this.registerSmsObserver();
        CommitmentReminderJobs.requestFullRefresh(this.getApplicationContext());
        if (this.balanceView != null) {
            this.refreshing = this.balanceController != null && this.balanceController.cachedState == null;
            try {
                // Both balance flags are reloaded from storage, and auto-hide forces hidden to
                // true regardless of `balances_hidden`.
                Context context = this.balanceView.getContext();
                this.balanceView.balancesHidden = context.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("balances_hidden", false);
                this.balanceView.balancesAutoHide = context.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("balances_auto_hide", false);
                if (this.balanceView.balancesAutoHide) {
                    this.balanceView.balancesHidden = true;
                }
                this.balanceView.invalidate();
                this.balanceView.resetCommitments(false);
                this.awaitingRefresh = true;
                Context appContext = this.getApplicationContext();
                // Mode 8 runs on the shared executor with the application context. The synchronous
                // refresh and midnight scheduling follow on the main thread.
                BACKGROUND_EXECUTOR.execute(new ActionRunnable2(this, appContext, 8));
                this.balanceView.runRefresh(false, false, true, false, true);
                this.balanceView.scheduleMidnightRefresh();
            } finally {
                this.refreshing = false;
                if (this.balanceController != null) {
                    this.balanceController.updateContent();
                }
            }
        }
        if (!this.smsRequested) {
            SharedPreferences prefs = this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE);
            // Asks once, on the first resume after onboarding, until the stored handled flag is
            // set. `smsRequested` is set before the request because the permission dialog itself
            // pauses and resumes the activity.
            if (prefs.getBoolean("onboarding_seen", false) && !this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("sms_permission_handled", false)) {
                this.smsRequested = true;
                if (this.checkSelfPermission("android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
                    this.requestSmsPermission();
                }
            }
        }
        // Catches a lock that happened while paused. Any stale pending action is cleared before
        // the overlay is shown.
        if (this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("lock_enabled", false) && LockManager.locked && this.lockView != null && !this.lockView.isLockShowing()) {
            this.pendingAction = null;
            this.lockView.showLock();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Only these two flags are saved. Everything else is rebuilt in `onCreate` and `onResume`.
        outState.putBoolean("onboarding_pending", this.onboardingPending);
        outState.putBoolean("sms_requested", this.smsRequested);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The foreground is attached before syncing, so the overlay and the secure flag reflect
        // the lock state as `LockManager` sees it on return.
        LockManager.attachForeground(this);
        this.syncLockView();
        this.updateSecureFlag();
    }

    @Override
    public final void onStop() {
        // Uses `LockManager.isLockRequired` rather than the locked flag. Whichever way it goes,
        // the overlay ends up explicitly shown or hidden before the activity stops.
        if (LockManager.prefs(this).getBoolean("lock_enabled", false) && LockManager.isLockRequired()) {
            this.lockView.showLock();
            this.lockView.setAutoFingerprintEnabled(false);
        } else {
            this.lockView.hideLock();
        }
        this.updateSecureFlag();
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Redraws the summary each time the window regains focus.
        if (hasFocus && this.balanceView != null) {
            this.balanceView.invalidate();
        }
    }

    /**
     * If the app-details settings screen cannot be started, it falls back to the in-app permission
     * request.
     */
    public final void openAppSettings() {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", this.getPackageName(), null));
            this.startActivity(intent);
        } catch (Exception e) {
            this.requestSmsPermission();
        }
    }

    /**
     * Card with an 18dp corner, the section outline colour and even 12dp padding. `addSection`
     * narrows the padding afterwards.
     */
    public final LinearLayout createCard() {
        LinearLayout layout = UiFactory.verticalLayout(this);
        layout.setBackground(UiFactory.createCardBackground(this, UiFactory.colorOf(this, R.color.expressive_surface_container), 18.0F, UiFactory.colorOf(this, R.color.section_outline)));
        int padding = this.dp(12.0F);
        layout.setPaddingRelative(padding, padding, padding, padding);
        return layout;
    }

    /**
     * Does nothing if an observer already exists or READ_SMS is not granted. The handler on the
     * main looper delivers changes on the main thread.
     */
    public final void registerSmsObserver() {
        if (this.smsObserver != null) return;
        if (this.checkSelfPermission("android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) return;
        this.smsObserver = new BalanceObserver(this, new Handler(Looper.getMainLooper()), 1);
        // `notifyForDescendants` is true, so changes under any URI below the SMS content URI also
        // reach the observer.
        this.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, this.smsObserver);
    }

    /**
     * If the permission is already granted, it refreshes instead of asking. Otherwise the answer
     * arrives in `onRequestPermissionsResult` with code 10.
     */
    public final void requestSmsPermission() {
        if (this.checkSelfPermission("android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{"android.permission.READ_SMS"}, 10);
        } else {
            this.balanceView.refresh(false, false, false);
        }
    }

    // Returns false and shows the lock screen when the app is locked
    public final boolean requiresUnlock() {
        // Returns true, meaning nothing blocks, when the lock is disabled or the app is not
        // locked. The pending action is cleared only on the blocked path.
        if (!this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("lock_enabled", false) || !LockManager.locked) return true;
        this.pendingAction = null;
        if (this.lockView != null) {
            this.lockView.showLock();
        }
        return false;
    }

    /**
     * A plain tab label. Its background and colours come from `styleTab`.
     */
    public final TextView createTab(String text) {
        TextView tab = new TextView(this);
        tab.setText(text);
        tab.setTextSize(15.0F);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(this.dp(16.0F), this.dp(10.0F), this.dp(16.0F), this.dp(10.0F));
        return tab;
    }

    /**
     * Flips the stored auto-hide flag, then reloads both flags. For example, turning auto-hide on
     * forces balances hidden, while turning it off restores whatever `balances_hidden` holds.
     */
    public final void toggleAutoHide() {
        if (this.balanceView == null) return;
        SharedPreferences prefs = this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE);
        boolean newState = !prefs.getBoolean("balances_auto_hide", false);
        this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).edit().putBoolean("balances_auto_hide", newState).apply();
        this.balanceView.balancesAutoHide = newState;
        Context context = this.balanceView.getContext();
        this.balanceView.balancesHidden = context.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("balances_hidden", false);
        this.balanceView.balancesAutoHide = context.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("balances_auto_hide", false);
        if (this.balanceView.balancesAutoHide) {
            this.balanceView.balancesHidden = true;
        }
        this.balanceView.invalidate();
        this.balanceView.invalidate();
        this.showToast(newState ? R.string.toast_auto_hide_on : R.string.toast_auto_hide_off);
    }

    /**
     * The one-element `pinMode` array is shared by the mode updater, both tab listeners and the
     * show listener, so a tab switch is seen wherever the entry is checked. It defaults to PIN
     * mode when nothing is stored.
     */
    public final void showLockSetupDialog(boolean changeMode) {
        if (this.lockPrompting || this.lockView.isLockShowing()) return;
        boolean[] pinMode = new boolean[] {this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("lock_pin_mode", true)};
        EditText pinInput = new EditText(this);
        EditText confirmInput = new EditText(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(this.dp(24.0F), this.dp(8.0F), this.dp(24.0F), 0);

        TextView tabPin = this.createTab(this.getString(R.string.lock_pin_label));
        TextView tabPassword = this.createTab(this.getString(R.string.lock_password_label));
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.addView(tabPin, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        tabs.addView(tabPassword, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        layout.addView(tabs);

        UiUpdateTask updateMode = new UiUpdateTask(this, tabPin, pinMode, tabPassword, pinInput, confirmInput);
        tabPin.setOnClickListener(new ConfirmChoiceListener(pinMode, updateMode, 0));
        tabPassword.setOnClickListener(new ConfirmChoiceListener(pinMode, updateMode, 1));

        pinInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        pinInput.setTextSize(16.0F);
        pinInput.setTextColor(UiFactory.colorOf(this, R.color.fg));
        pinInput.setHintTextColor(UiFactory.colorOf(this, R.color.muted));
        confirmInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        confirmInput.setTextSize(16.0F);
        confirmInput.setTextColor(UiFactory.colorOf(this, R.color.fg));
        confirmInput.setHintTextColor(UiFactory.colorOf(this, R.color.muted));
        confirmInput.setHint(this.getString(R.string.lock_confirm_hint));

        LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pinParams.topMargin = this.dp(12.0F);
        layout.addView(pinInput, pinParams);

        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmParams.topMargin = this.dp(10.0F);
        confirmInput.setLayoutParams(confirmParams);
        layout.addView(confirmInput);

        // The fingerprint box is offered only when first setting the lock up on a device that
        // supports it, and it starts checked. During setup without support, an info line appears
        // instead. In change mode neither appears, and null is passed on.
        CheckBox fingerprint = null;
        if (!changeMode && LockManager.canUseFingerprint(this)) {
            fingerprint = new CheckBox(this);
            fingerprint.setChecked(true);
            fingerprint.setText(this.getString(R.string.lock_fingerprint_option));
            fingerprint.setTextSize(14.0F);
            fingerprint.setTextColor(UiFactory.colorOf(this, R.color.fg));
            LinearLayout.LayoutParams fpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fpParams.topMargin = this.dp(14.0F);
            layout.addView(fingerprint, fpParams);
        } else if (!changeMode) {
            TextView noFpInfo = new TextView(this);
            noFpInfo.setText(this.getString(R.string.lock_fingerprint_unavailable));
            noFpInfo.setTextSize(12.0F);
            noFpInfo.setTextColor(UiFactory.colorOf(this, R.color.negative));
            LinearLayout.LayoutParams noFpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            noFpParams.topMargin = this.dp(14.0F);
            layout.addView(noFpInfo, noFpParams);
        }

        // Runs once before the dialog exists, so the tabs and fields show the stored mode when the
        // dialog opens.
        updateMode.run();

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(this.getString(changeMode ? R.string.lock_change_title : R.string.lock_setup_title))
            .setView(layout)
            .setNegativeButton(this.getString(R.string.lock_cancel), null)
            .setPositiveButton(this.getString(changeMode ? R.string.lock_save_action : R.string.lock_enable_action), null)
            .create();

        // The positive button has no listener of its own. `PinDialogShowListener` gets the dialog,
        // both fields, the fingerprint box (possibly null), the change flag and the shared mode.
        dialog.setOnShowListener(new PinDialogShowListener(dialog, fingerprint, pinInput, confirmInput, this, changeMode, pinMode));
        this.showDialog(dialog);
    }

    /**
     * Dismisses any tracked dialog still on screen, then tracks the new one.
     */
    public final void showDialog(AlertDialog dialog) {
        if (this.currentDialog != null && this.currentDialog.isShowing()) {
            this.currentDialog.dismiss();
        }
        this.currentDialog = dialog;
        dialog.setOnDismissListener(new DismissListener(this, 1));
        // A dialog has its own window, which the activity's secure flag does not cover, so
        // FLAG_SECURE is added to it separately while the lock is enabled.
        if (this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("lock_enabled", false)) {
            dialog.getWindow().addFlags(8192);
        }
        dialog.show();
    }

    /**
     * Shows the overlay, clearing any pending action, when the lock is enabled and the app is
     * locked. Otherwise it hides the overlay. The null check allows calls before `onCreate` has
     * built the overlay.
     */
    public final void syncLockView() {
        if (this.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("lock_enabled", false) && LockManager.locked) {
            this.pendingAction = null;
            if (this.lockView != null) {
                this.lockView.showLock();
            }
        } else if (this.lockView != null) {
            this.lockView.hideLock();
        }
    }

    public final void showProgress(String message) {
        // Does nothing once finishing or destroyed. This dialog is separate from `currentDialog`
        // and cannot be cancelled by the user.
        if (this.isFinishing() || this.isDestroyed()) return;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = this.dp(24.0F);
        layout.setPadding(pad, this.dp(18.0F), pad, this.dp(14.0F));

        TextView msgView = new TextView(this);
        msgView.setText(message);
        this.progressMessage = msgView;
        msgView.setTextSize(15.0F);
        msgView.setTextColor(UiFactory.colorOf(this, R.color.fg));
        layout.addView(msgView);

        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setIndeterminateDrawable(this.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal, this.getTheme()));
        bar.setIndeterminateTintList(ColorStateList.valueOf(UiFactory.colorOf(this, R.color.accent)));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dp(6.0F));
        barParams.topMargin = this.dp(14.0F);
        bar.setLayoutParams(barParams);
        layout.addView(bar);
        this.progressBar = bar;
        this.progressDialog = new AlertDialog.Builder(this)
            .setView(layout)
            .setCancelable(false)
            .create();

        // If `show` throws, all three progress fields are cleared so none points at a dialog that
        // never appeared.
        try {
            this.progressDialog.show();
        } catch (Exception e) {
            Log.w("BalanceBackup", "progress show failed", e);
            this.progressDialog = null;
            this.progressBar = null;
            this.progressMessage = null;
            return;
        }

        Window window = this.progressDialog.getWindow();
        if (window != null) {
            // Fixed at 300dp wide with wrapped height, centred, with the soft keyboard kept
            // hidden.
            window.setLayout(this.dp(300.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Shift the dialog so it is centred between the system bars
            WindowInsets insets = this.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                int top, bottom;
                // API 30 and later read the status and navigation bar insets separately. Earlier
                // versions use the combined system-window insets.
                if (Build.VERSION.SDK_INT >= 30) {
                    top = insets.getInsets(WindowInsets.Type.statusBars()).top;
                    bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                } else {
                    top = insets.getSystemWindowInsetTop();
                    bottom = insets.getSystemWindowInsetBottom();
                }
                WindowManager.LayoutParams params = window.getAttributes();
                // For example, a top inset of 80 and a bottom inset of 40 give y = (80 - 40) / 2 =
                // 20, moving the dialog down and away from the taller bar.
                params.y = (top - bottom) / 2;
                window.setAttributes(params);
            }
        }
    }
}
