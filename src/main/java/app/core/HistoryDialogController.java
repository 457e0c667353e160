/*
 * Manages the history entry dialogs of one Activity. It keeps at most one current
 * `HistoryEntryDialog` session plus an ordered set of every dialog it has shown. `show` installs a
 * new session, retires the previous one, shows the dialog through `registerDialog`, wires its
 * buttons and schedules the preview. `dismissAll` tears everything down. The rest are helpers
 * shared by the dialogs: time validation with optional Jalali-to-Gregorian conversion, and time
 * and balance formatting.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

public final class HistoryDialogController {
    /**
     * One background thread shared by every controller instance, so tasks submitted to it run one
     * at a time.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(2));

    public final Activity activity;
    public final Runnable onConfirm;
    public final Runnable onDismiss;
    public final LinkedHashSet<AlertDialog> openDialogs = new LinkedHashSet<>();
    public HistoryEntryDialog session;
    /**
     * Incremented on every dismissAll and by each note-and-tags load of an entry to edit, whose
     * result (ActionRunnable kind 1) counts only while it is still the latest.
     */
    public int generation;
    /** Set while such a load runs, so no other entry dialog opens meanwhile. */
    public boolean dismissed;
    public final int textColor;
    public final int mutedColor;
    public final boolean rtlLayout;
    public final boolean bracketLabels;
    public final BooleanSupplier maskBalance;

    public HistoryDialogController(Activity activity,
                                   Runnable onConfirm,
                                   Runnable onDismiss,
                                   BooleanSupplier maskBalance) {
        this.activity = activity;
        this.onConfirm = onConfirm;
        this.onDismiss = onDismiss;
        this.maskBalance = maskBalance;
        this.textColor = UiFactory.colorOf(activity, R.color.fg);
        this.mutedColor = UiFactory.colorOf(activity, R.color.expressive_on_surface_variant);
        this.rtlLayout = UiFactory.layoutDirection(activity) == View.LAYOUT_DIRECTION_RTL;
        this.bracketLabels = UiFactory.isPersian(activity);
    }

    public boolean isShowing() {
        // Also reports showing while `dismissed` is set, even with no session.
        return dismissed || (session != null && session.dialog.isShowing());
    }

    public boolean canShowDialog() {
        return !activity.isDestroyed() && !activity.isFinishing()
                && (!LockManager.locked || !LockManager.isEnabled(activity));
    }

    public void showIfNeeded() {
        if (isShowing() || !canShowDialog() || !AccountKeys.isEnabled(activity)) return;
        // A fresh entry starts at the current time with empty text and tags and no target.
        show(new HistoryRow(null, System.currentTimeMillis(), "", false, "",
                Collections.emptyList(), null), null);
    }

    public void show(HistoryRow editing, HistoryRow target) {
        if (!canShowDialog()) return;
        HistoryEntryDialog previous = session;
        // The new session is installed before the old dialog is dismissed, so `session` never
        // becomes null in between.
        session = new HistoryEntryDialog(this, editing, target);
        if (previous != null) {
            previous.cancelPreview();
            previous.dialog.dismiss();
        }
        HistoryEntryDialog current = session;
        HistoryDialogController controller = current.host;
        AlertDialog dialog = current.dialog;
        // `registerDialog` shows the dialog. The buttons are fetched only afterwards because
        // `AlertDialog.getButton` returns null before show.
        controller.registerDialog(dialog, new PreviewTask(current, 1));
        // Replacing the button listeners after show keeps the dialog open on click, so the
        // listener decides when to dismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new EntryDialogClickListener(current, 3));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new EntryDialogClickListener(current, 4));
        // The preview keeps its original deadline. If the deadline is 500 ms in the past, the
        // delay clamps to 0 and the preview runs at once.
        current.schedulePreview(Math.max(0L, current.previewDeadline - SystemClock.uptimeMillis()));
    }

    public void dismissAll() {
        generation++;
        dismissed = false;
        if (session != null) session.cancelPreview();
        boolean hadSession = session != null;
        session = null;
        // Dismissal runs over a copy, newest dialog first, so the loop is unaffected if dismiss
        // listeners change the set.
        ArrayList<AlertDialog> dialogs = new ArrayList<>(openDialogs);
        for (int i = dialogs.size() - 1; i >= 0; i--) dialogs.get(i).dismiss();
        // `onDismiss` fires only when a session was actually torn down.
        if (hadSession) onDismiss.run();
    }

    // Stops the controller's work when its activity goes: the session and every dialog it opened.
    public void cancel() {
        dismissAll();
    }

    public void registerDialog(AlertDialog dialog, PreviewTask onDismiss) {
        openDialogs.add(dialog);
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, onDismiss, 0));
        if (LockManager.isEnabled(activity)) {
            // Keeps secured dialogs out of screenshots and the recents preview.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        dialog.show();
    }

    /**
     * Walks the view tree depth-first and applies the same enabled state to every descendant.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setEnabledRecursive(group.getChildAt(i), enabled);
        }
    }

    public static void setTextAndShow(TextView view, int textRes) {
        view.setText(textRes);
        view.setVisibility(TextView.VISIBLE);
    }

    public TextView addErrorView(LinearLayout layout) {
        TextView error = UiFactory.bodyText(activity, "", 13,
                UiFactory.colorOf(activity, R.color.negative));
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        error.setVisibility(View.GONE);
        layout.addView(error, UiFactory.marginParams(
                activity, 4, 4));
        return error;
    }

    public void validateAndPickTime(AlertDialog dialog, TextView error, JalaliDate date, int hour,
                                    int minute, LongConsumer callback) {
        long timestamp;
        try {
            // With lenient mode off, `getTimeInMillis` throws IllegalArgumentException for
            // out-of-range fields such as day 31 in a 30-day month. That lands in the catch below.
            Calendar value = Calendar.getInstance(Locale.US);
            value.clear();
            value.setLenient(false);
            int day = date.day;
            int month = date.month;
            int year = date.year;
            int[] gregorian;
            if (rtlLayout) {
                int[] yearStart = JalaliDate.getYearInfo(year);
                // Days from the year start, counted with 31 days per past month. For month 8, day
                // 1: 7*31 = 217, one day is taken off for month 7, giving 216 = 6*31 + 30.
                long dayNumber = (month - 1) * 31L + JalaliDate.toJulianDay(yearStart[1], 3, yearStart[2]);
                // months after the sixth have 30 days instead of 31
                long pastSixth = month / 7L;
                month -= 7;
                // From month 7 on, `month - 7` days are subtracted. Day - 1 then adds the offset
                // within the month.
                gregorian = JalaliDate.fromJulianDay(dayNumber - pastSixth * month + day - 1L);
            } else {
                // Without the RTL layout, the date fields are taken as Gregorian as they stand.
                gregorian = new int[]{year, month, day};
            }
            value.set(gregorian[0], gregorian[1] - 1, gregorian[2], hour, minute);
            timestamp = value.getTimeInMillis();
        } catch (IllegalArgumentException invalid) {
            setTextAndShow(error, R.string.cash_history_invalid_time);
            return;
        }
        // Future times and times at or before the epoch are refused with an error message. Only a
        // valid past time reaches the callback, and only then does the dialog close.
        if (timestamp > System.currentTimeMillis()) setTextAndShow(error, R.string.cash_history_future);
        else if (timestamp <= 0L) setTextAndShow(error, R.string.cash_history_too_early);
        else {
            callback.accept(timestamp);
            dialog.dismiss();
        }
    }

    public static String formatTime(HistoryDialogController w, long timestamp) {
        // Uses a 24-hour pattern with US locale for ASCII digits, in the device's default time
        // zone.
        String value = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(timestamp));
        return w.bracketLabels ? HistoryActivity.bracket(value) : value;
    }

    public static String formatBalance(HistoryDialogController w, long amount) {
        // When masking is on, a fixed run of six bullets hides the amount.
        if (w.maskBalance.getAsBoolean()) return "\u2022\u2022\u2022\u2022\u2022\u2022";
        return CurrencyPrefs.formatAmount(w.activity, BigInteger.valueOf(amount))
                + " " + CurrencyPrefs.currencyLabel(w.activity);
    }

}
