/*
 * The commitments screen: debts to pay (negative amounts) and sums to receive, once or repeating
 * daily, weekly, monthly or yearly, each with its next due date and an optional reminder. It reads
 * the stored commitments off the UI thread (CashLock.loadCommitments) and lists each one as a card
 * with its title, amount, frequency and next due. saveCommitment stores a commitment through
 * EditorRegistry and then brings its reminder up to date. The parse and
 * format helpers serve the editor's fields: dates as year/month/day fields of the chosen calendar,
 * amounts in the chosen currency, reminder lead times in UNIT_FACTORS units. A lock panel covers the
 * screen while the app lock is engaged.
 */
package com.solnorel.balance;

import app.core.AmountFormatter;
import app.core.CalendarConverter;
import app.core.CalendarType;
import app.core.CashLock;
import app.core.CollapsiblePanel;
import app.core.CommitmentDeepLink;
import app.core.CommitmentForm;
import app.core.CommitmentReminderJobs;
import app.core.CommitmentSaveListener;
import app.core.CommitmentsUpdateTask;
import app.core.CurrencyPrefs;
import app.core.DataSource;
import app.core.EditorRegistry;
import app.core.EntryFormSupplier;
import app.core.ItemBundle;
import app.core.JalaliDate;
import app.core.LoadedCommitments;
import app.core.LockManager;
import app.core.Resolver;
import app.core.ResultCallback;
import app.core.TaskAdapter;
import app.core.TimedSnapshot;
import app.core.UiFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class CommitmentsActivity extends Activity {
    /** Lead-time units of the reminder field: minutes, hours, days and weeks. */
    public static final long[] UNIT_FACTORS = {60_000L, 3_600_000L, 86_400_000L, 604_800_000L};
    /** The unit whose number is kept as typed (milliseconds). */
    public static final int CUSTOM_UNIT = 4;
    /** The reminder lead times offered first: at the due, one hour, one day, three days, one week before. */
    public static final long[] REMINDER_OFFSETS = {0L, 3_600_000L, 86_400_000L, 259_200_000L, 604_800_000L};

    public boolean useJalali;
    public CalendarType calendarMode;
    public boolean localDigits;
    public int textPrimary;
    public int textSecondary;
    public int secondaryColor;
    public int cardColor;
    public int positiveColor;
    public int negativeColor;

    public LinearLayout content;
    public LinearLayout list;
    public TextView statusView;
    public LinearLayout inlineEditor;
    public CalendarConverter pendingEdit;
    public boolean editing;
    /** The manage list while it shows. */
    public AlertDialog manageDialog;
    /** The dialog on screen now (manage list or delete confirmation). */
    public AlertDialog visibleDialog;
    public AlertDialog openDialog;
    public CommitmentDeepLink deepLink;
    public boolean showOlderPaid;
    /** Counts loads; a load whose token is no longer loadToken is dropped. */
    public int loadToken;
    public int loadGeneration;
    public boolean loading;
    public boolean destroyed;
    /** Whether the older paid dues show. */
    public boolean expanded;
    /** The deep-linked due to scroll to once its row is laid out. */
    public CommitmentDeepLink pendingLink;
    public boolean scrollPending;
    /** The open editor's form supplier and its last read state, kept across a rebuild when retainFormState. */
    public Object activeForm;
    public Object formState;
    public boolean retainFormState;
    public List items = Collections.EMPTY_LIST;
    /** The lock panel over the screen while the app lock is engaged. */
    public CollapsiblePanel panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useJalali = UiFactory.useJalali(this);
        calendarMode = useJalali ? CalendarType.JALALI : CalendarType.GREGORIAN;
        localDigits = UiFactory.isPersian(this);
        textPrimary = UiFactory.colorOf(this, R.color.fg);
        textSecondary = UiFactory.colorOf(this, R.color.muted);
        secondaryColor = UiFactory.colorOf(this, R.color.subtitle);
        cardColor = UiFactory.colorOf(this, R.color.panel);
        positiveColor = UiFactory.colorOf(this, R.color.active);
        negativeColor = UiFactory.colorOf(this, R.color.negative);
        deepLink = CommitmentDeepLink.parse(getIntent());
        content = UiFactory.verticalLayout(this);
        content.setPadding(dp(16), dp(16), dp(16), dp(16));
        TextView title = createText(getString(R.string.commitments_manage_title), 20.0f, textPrimary, UiFactory.mediumTypeface(this));
        applyTitleStyle(title);
        content.addView(title);
        TextView add = createText("+", 24.0f, UiFactory.colorOf(this, R.color.accent), null);
        add.setContentDescription(getString(R.string.commitments_card_empty_action));
        add.setOnClickListener(v -> showEditor(null, null, null));
        content.addView(add);
        statusView = createText("", 13.0f, textSecondary, null);
        statusView.setVisibility(View.GONE);
        content.addView(statusView, marginParams(0, 8, 0, 0));
        list = UiFactory.verticalLayout(this);
        content.addView(list, marginParams(0, 12, 0, 0));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiFactory.colorOf(this, R.color.bg));
        scroll.addView(content);
        FrameLayout root = new FrameLayout(this);
        root.addView(scroll);
        // The lock panel goes on top and stays hidden until onStart decides; passing it reloads the list.
        panel = new CollapsiblePanel(this);
        panel.setUnlockListener(new TaskAdapter(this, 5));
        panel.setCancelListener(new CommitmentsUpdateTask(this, 1));
        root.addView(panel);
        panel.setVisibility(View.GONE);
        setContentView(root);
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A lock that fell due while the app was away takes effect now.
        LockManager.attachForeground(this);
        if (LockManager.prefs(this).getBoolean("lock_enabled", false) && LockManager.locked) panel.showLock();
        else panel.hideLock();
    }

    @Override
    protected void onPause() {
        // Leaving starts the away time; a lock already engaged covers the screen at once.
        if (LockManager.prefs(this).getBoolean("lock_enabled", false)) {
            LockManager.recordBackground(this);
            if (LockManager.locked) panel.showLock();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    public final boolean isActive() {
        return !destroyed && !isFinishing();
    }

    /** The list is built and no load is running. */
    public final boolean isUiReady() {
        return isActive() && !loading;
    }

    /** Changes are allowed while the app lock is not holding the stores. */
    public final boolean canModify(Context context) {
        return isActive() && !CashLock.locked;
    }

    public final void refresh() {
        loadGeneration++;
        reload();
    }

    /** Reads the commitments on a worker thread; the newest load alone is rendered. */
    public final void reload() {
        int token = ++loadToken;
        loading = true;
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                List loaded = CashLock.loadCommitments(app);
                runOnUiThread(() -> {
                    loading = false;
                    if (token == loadToken && isActive()) applyItems(new ItemBundle(loaded, null, null));
                    onLoadFinished();
                });
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    loading = false;
                    if (token == loadToken && isActive()) showError(e);
                });
            }
        }, "commitments-load").start();
    }

    /** Shows the commitments of a finished load. */
    public final void applyItems(ItemBundle bundle) {
        items = bundle.items;
        render();
    }

    /** After any load: a deep link that waits for its row may now scroll to it (DeferredTask). */
    public final void onLoadFinished() {
        scrollPending = pendingLink != null;
    }

    /** Reads the commitments again for a due dialog (it.getAsBoolean: the dialog may still save); none when it may not. */
    public final LoadedCommitments loadCommitments(Context context, CommitmentDeepLink link, BooleanSupplier it) {
        return new LoadedCommitments(it.getAsBoolean() ? CashLock.loadCommitments(context) : null, link);
    }

    /** The status line after a rebuild: shown while a load runs, hidden otherwise. */
    public final void updateViews() {
        setStatus(loading ? getString(R.string.commitments_loading) : null);
    }

    /** One line per paid due of a group (TimedSnapshot): its commitment's title, date and amount. */
    public final void addEntries(LinearLayout group, ArrayList entries) {
        for (TimedSnapshot due : (List<TimedSnapshot>) entries) {
            String date = formatDate(due.timestamp, calendarMode, due.zone.schedule.zone);
            group.addView(createText(due.zone.title + " · " + date + " · " + formatMoney(BigInteger.valueOf(due.offset)), 13.0f, textSecondary, null), marginParams(0, 4, 0, 0));
        }
    }

    /** One card per commitment: title, amount coloured by sign, frequency and next due. */
    public final void render() {
        list.removeAllViews();
        if (items.isEmpty()) {
            list.addView(createText(getString(R.string.commitments_manage_empty), 14.0f, textSecondary, null));
            return;
        }
        long today = System.currentTimeMillis();
        for (CalendarConverter record : (List<CalendarConverter>) items) {
            LinearLayout card = UiFactory.verticalLayout(this);
            card.setPadding(dp(14.0f), dp(12.0f), dp(14.0f), dp(12.0f));
            card.setBackground(roundedBackground(cardColor, 14.0f));
            TextView title = createText(record.title, 15.0f, textPrimary, UiFactory.mediumTypeface(this));
            applyTitleStyle(title);
            card.addView(title);
            long amount = record.amount;
            card.addView(createText(formatMoney(BigInteger.valueOf(amount)), 14.0f, amount < 0 ? negativeColor : amount > 0 ? positiveColor : textSecondary, null), marginParams(0, 4, 0, 0));
            Long next = nextDue(record, today);
            String dueText = next == null ? getString(R.string.commitments_series_ends, formatDate(record.end != null ? record.end : record.start, calendarMode, record.schedule.zone))
                    : formatDate(next, calendarMode, record.schedule.zone);
            card.addView(createText(frequencyLabel(record.period) + " · " + dueText, 12.0f, textSecondary, null), marginParams(0, 4, 0, 0));
            card.setOnClickListener(v -> showEditor(record, record.id, null));
            list.addView(card, marginParams(0, 0, 0, 8));
        }
    }

    /**
     * The editor of a new commitment (existing null) or of existing: title, amount with its
     * pay/receive choice, first due date, repeat, a count of dues or an end date (or neither), and
     * the reminder with its lead time; a saved state (CommitmentForm) refills it. activeForm reads
     * it back. Saving goes through CommitmentSaveListener.
     */
    public final void showEditor(CalendarConverter existing, String id, CommitmentForm state) {
        ZoneId zone = existing != null ? existing.schedule.zone : ZoneId.systemDefault();
        LinearLayout form = UiFactory.verticalLayout(this);
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        EditText titleInput = input(form, existing != null ? existing.title : "", null);
        EditText valueInput = input(form, existing != null ? AmountFormatter.format(this, Math.abs(existing.amount)) : "", getString(R.string.commitments_amount_hint, CurrencyPrefs.currencyLabel(this)));
        boolean[] flags = {existing == null || existing.isNegative()};
        form.addView(choices(new String[]{getString(R.string.commitments_remaining_payable), getString(R.string.commitments_remaining_receivable)}, flags[0] ? 0 : 1, choice -> flags[0] = choice == 0));
        int[] start = CalendarConverter.toDateParts(existing != null ? existing.start : System.currentTimeMillis(), calendarMode);
        EditText[] startInputs = dateInputs(form, start);
        int[] repeatSelection = {existing != null ? existing.period : 3};
        form.addView(choices(new String[]{frequencyLabel(0), frequencyLabel(1), frequencyLabel(2), frequencyLabel(3), frequencyLabel(4)}, repeatSelection[0], choice -> repeatSelection[0] = choice));
        // Mode 0 counts dues, 1 ends on a date, 2 is open-ended.
        int[] modeSelection = {existing != null && existing.end != null ? 1 : 2};
        form.addView(choices(new String[]{"#", getString(R.string.commitments_series_ends, "…"), getString(R.string.commitments_series_open)}, modeSelection[0], choice -> modeSelection[0] = choice));
        EditText countInput = input(form, "", "#");
        EditText[] endInputs = dateInputs(form, existing != null && existing.end != null ? CalendarConverter.toDateParts(existing.end, calendarMode) : start);
        CheckBox reminder = new CheckBox(this);
        reminder.setChecked(existing != null && existing.active);
        form.addView(reminder);
        // The lead time is shown in days when it is a whole number of them, else as typed milliseconds.
        long lead = existing != null ? existing.leadTime : UNIT_FACTORS[2];
        int[] unitSelection = {lead % UNIT_FACTORS[2] == 0 ? 2 : CUSTOM_UNIT};
        EditText leadInput = input(form, Long.toString(unitSelection[0] == 2 ? lead / UNIT_FACTORS[2] : lead), null);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        if (state != null) {
            titleInput.setText(state.title);
            valueInput.setText(state.amount);
            countInput.setText(state.count);
            leadInput.setText(state.lead);
            reminder.setChecked(state.reminder);
            for (int i = 0; i < 3; i++) {
                startInputs[i].setText(state.start[i]);
                endInputs[i].setText(state.end[i]);
            }
            flags[0] = state.negative;
            repeatSelection[0] = state.repeat;
            modeSelection[0] = state.mode;
            unitSelection[0] = state.unit;
        }
        activeForm = new EntryFormSupplier(id, titleInput, valueInput, flags, repeatSelection, startInputs, modeSelection, countInput, endInputs, reminder, leadInput, unitSelection);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(existing != null ? existing.title : getString(R.string.commitments_manage_title))
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.lock_cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CommitmentSaveListener(calendarMode, existing, dialog, reminder, leadInput, countInput, titleInput, valueInput, this, zone, unitSelection, repeatSelection, modeSelection, startInputs, endInputs, flags));
        openDialog = dialog;
    }

    public final EditText input(LinearLayout form, String text, String hint) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(text);
        field.setHint(hint);
        form.addView(field);
        return field;
    }

    /** Year, month and day fields in a row, filled with parts. */
    public final EditText[] dateInputs(LinearLayout form, int[] parts) {
        LinearLayout row = UiFactory.horizontalLayout(this);
        EditText[] fields = new EditText[3];
        for (int i = 0; i < 3; i++) {
            fields[i] = new EditText(this);
            fields[i].setText(Integer.toString(parts[i]));
            row.addView(fields[i], new LinearLayout.LayoutParams(0, -2, 1.0f));
        }
        form.addView(row);
        return fields;
    }

    /** A row of options, one selected; a tap selects it and reports its index. */
    public final LinearLayout choices(String[] labels, int selected, java.util.function.IntConsumer chosen) {
        LinearLayout row = UiFactory.horizontalLayout(this);
        TextView[] options = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            options[i] = createText(labels[i], 13.0f, textSecondary, null);
            options[i].setPadding(dp(8), dp(6), dp(8), dp(6));
            options[i].setOnClickListener(v -> {
                updateSelection(options, index);
                chosen.accept(index);
            });
            row.addView(options[i]);
        }
        updateSelection(options, selected);
        return row;
    }

    /** The first due of record on or after the day that holds now, or null when the series is over. */
    public static Long nextDue(CalendarConverter record, long now) {
        ResultCallback schedule = record.schedule;
        long[] next = {0L};
        schedule.scan(record.period, schedule.toEpochMillis(ResultCallback.toLocalDate(now, schedule.zone)), Long.MAX_VALUE, due -> next[0] = due, 1);
        return next[0] == 0L ? null : next[0];
    }

    public final String frequencyLabel(int period) {
        switch (period) {
            case 1: return getString(R.string.commitments_freq_daily);
            case 2: return getString(R.string.commitments_freq_weekly);
            case 3: return getString(R.string.commitments_freq_monthly);
            case 4: return getString(R.string.commitments_freq_yearly);
            default: return getString(R.string.commitments_freq_once);
        }
    }

    /**
     * Stores a commitment (a new one, or existing edited in place under its id) and queues its
     * reminder; false, with the error shown, when the store refuses it.
     */
    public final boolean saveCommitment(CalendarConverter existing, String title, Long value, int period, Long start, Long end, boolean reminder, long leadTime, CalendarType type, ZoneId zone) {
        String id = existing != null ? existing.id : UUID.randomUUID().toString();
        CalendarConverter record = new CalendarConverter(id, title, value, period, start, end, type, zone, reminder, leadTime,
                existing != null ? existing.overrides : Collections.EMPTY_MAP);
        try {
            EditorRegistry.apply(this, new Resolver() {
                @Override
                public Object resolve(DataSource session) {
                    session.save(record);
                    return Boolean.TRUE;
                }
            });
        } catch (RuntimeException e) {
            showError(e);
            return false;
        }
        // The reminder follows the stored commitment through the reminder jobs (alarm set, moved or cancelled).
        CommitmentReminderJobs.requestSchedule(this, id, false, null);
        refresh();
        return true;
    }

    /** A failed save, or (null) an amount that does not parse. */
    public final void showError(RuntimeException error) {
        Toast.makeText(this, getString(error == null ? R.string.backup_error_generic : R.string.cash_dashboard_save_failed), Toast.LENGTH_SHORT).show();
    }

    public final void showLoadError(RuntimeException error) {
        setStatus(getString(R.string.commitments_load_failed));
    }

    public final void showDeleteFailure(Exception error) {
        Toast.makeText(this, getString(R.string.backup_error_generic), Toast.LENGTH_SHORT).show();
    }

    /** The editor may save once the amount parses (signed by negative) and the title is not empty. */
    public final boolean isInputValid(EditText amount, EditText title, boolean negative) {
        return parseAmount(amount.getText().toString(), negative) != null && !title.getText().toString().trim().isEmpty();
    }

    /** Regroups the typed amount's digits in thousands, keeping the cursor at the end. */
    public final void formatAmountField(EditText field) {
        String text = field.getText().toString();
        String plain = UiFactory.normalizeDigits(text).replace(",", "");
        if (!plain.matches("[0-9]+")) return;
        String grouped = String.format(java.util.Locale.US, "%,d", new BigInteger(plain));
        if (!grouped.equals(text)) {
            field.setText(grouped);
            field.setSelection(grouped.length());
        }
    }

    public static String[] readTexts(EditText[] fields) {
        String[] texts = new String[fields.length];
        for (int i = 0; i < fields.length; i++) texts[i] = fields[i].getText().toString();
        return texts;
    }

    /** Marks option selected among options: accent text on a tinted card, the rest plain. */
    public final void updateSelection(TextView[] options, int selected) {
        int accent = UiFactory.colorOf(this, R.color.accent);
        for (int i = 0; i < options.length; i++) {
            options[i].setTextColor(i == selected ? accent : textSecondary);
            options[i].setBackground(i == selected ? roundedBackground(UiFactory.colorOf(this, R.color.expressive_primary_container), 12.0f) : null);
        }
    }

    /** Marks the commitment a reminder opened (its deep link); null clears the mark. */
    public final void updateSelection(CommitmentDeepLink link) {
        deepLink = link;
    }

    public final void setStatus(String text) {
        statusView.setText(text);
        statusView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** Start of the given day (year, month, day fields in type's calendar) in zone, or null when not a date. */
    public static Long parseDate(EditText[] fields, CalendarType type, ZoneId zone) {
        Long year = parseCount(fields[0].getText().toString());
        Long month = parseCount(fields[1].getText().toString());
        Long day = parseCount(fields[2].getText().toString());
        if (year == null || month == null || day == null || year > 9999 || !type.isSupportedYear(year.intValue()) || month > 12
                || day > type.daysInMonth(year.intValue(), month.intValue())) {
            return null;
        }
        LocalDate date = ResultCallback.dateOf(year.intValue(), month.intValue(), day.intValue(), type);
        return date.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /** A positive whole number in any digits, or null. */
    public static Long parseCount(String text) {
        String digits = UiFactory.normalizeDigits(text).trim();
        if (!digits.matches("[0-9]{1,9}")) return null;
        long count = Long.parseLong(digits);
        return count > 0 ? count : null;
    }

    /** An amount typed in the chosen currency, as rials, negated for a debt; null when not a positive amount. */
    public final Long parseAmount(String text, boolean negative) {
        Long rials = AmountFormatter.parse(this, text);
        if (rials == null || rials <= 0L) return null;
        return negative ? -rials : rials;
    }

    public final String formatMoney(BigInteger rials) {
        return CurrencyPrefs.formatAmount(this, rials);
    }

    /** A commitment sum as the dashboard shows it: the chosen currency, Persian digits when asked. */
    public static String formatCommitment(Context context, boolean persian, BigInteger rials) {
        return CurrencyPrefs.format("toman".equals(CurrencyPrefs.readCurrency(context)), persian, rials);
    }

    /** Day, month name and year of the day that holds millis in zone, in type's calendar. */
    public final String formatDate(long millis, CalendarType type, ZoneId zone) {
        LocalDate date = ResultCallback.toLocalDate(millis, zone);
        int[] parts = {date.getYear(), date.getMonthValue(), date.getDayOfMonth()};
        if (type == CalendarType.JALALI) {
            JalaliDate jalali = JalaliDate.fromGregorian(parts[0], parts[1], parts[2]);
            parts = new int[]{jalali.year, jalali.month, jalali.day};
        }
        String text = parts[2] + " " + JalaliDate.monthName(parts[1], type == CalendarType.JALALI, localDigits) + " " + parts[0];
        return localDigits ? localizeDigits(text) : text;
    }

    public static String localizeDigits(String text) {
        return UiFactory.persianDigits(text);
    }

    public final int dp(float value) {
        return UiFactory.dp(this, value);
    }

    public final TextView createText(String text, float size, int color, Typeface typeface) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (typeface != null) view.setTypeface(typeface);
        return view;
    }

    public final void applyTitleStyle(TextView view) {
        view.setSingleLine(true);
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);
    }

    public final LinearLayout.LayoutParams marginParams(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    public final Drawable roundedBackground(int color, float radius) {
        return UiFactory.roundedRect(this, color, radius);
    }
}
