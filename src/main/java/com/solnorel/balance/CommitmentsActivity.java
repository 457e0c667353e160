/*
 * The commitments screen: debts to pay (negative amounts) and sums to receive, once or repeating
 * daily, weekly, monthly or yearly, each with its next due date and an optional reminder. It reads
 * the stored commitments off the UI thread (CashLock.loadCommitments) and lists their dues (each
 * paid or not, through DayFlagApplier; a due of a series opens its own amount in a CommitmentDialog;
 * paid dues of earlier months fold under "Show older paid"), then each commitment as a card with its
 * title, amount, frequency and next due. A reminder's deep link marks and scrolls to its due. The
 * buttons at the top go through CommitmentsClickListener. saveCommitment stores a commitment through
 * EditorRegistry (a new version of an edited one) and then brings its reminder up to date. The parse and
 * format helpers serve the editor's fields: dates as year/month/day fields of the chosen calendar,
 * amounts in the chosen currency, reminder lead times in UNIT_FACTORS units. A lock panel covers the
 * screen while the app lock is engaged.
 */
package com.solnorel.balance;

import app.core.ActionRunnable;
import app.core.AmountFormatter;
import app.core.CalendarConverter;
import app.core.CalendarType;
import app.core.CashLock;
import app.core.CollapsiblePanel;
import app.core.BalanceState;
import app.core.CommitmentDeepLink;
import app.core.CommitmentDeleteListener;
import app.core.CommitmentDialog;
import app.core.CommitmentInputWatcher;
import app.core.CommitmentsClickListener;
import app.core.DayFlagApplier;
import app.core.DeferredTask;
import app.core.DialogClickListener;
import app.core.DialogDismissListener;
import app.core.DueEditTask;
import app.core.EditorHolder;
import app.core.LayoutChangeListener;
import app.core.OptionChoiceTask;
import app.core.ReminderToggleListener;
import app.core.Totals;
import app.core.ViewUpdateRunnable;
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
import android.content.DialogInterface;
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
    /** Whether the older paid dues show. */
    public boolean showOlderPaid;
    /** Counts loads; a load whose token is no longer loadToken is dropped. */
    public int loadToken;
    public int loadGeneration;
    public boolean loading;
    public boolean destroyed;
    /** The notification permission was asked for (request 41, ReminderToggleListener). */
    public final boolean[] notificationAsked = {false};
    /** The deep-linked due to scroll to once its row is laid out. */
    public CommitmentDeepLink pendingLink;
    public boolean scrollPending;
    /** The open editor's form supplier and its last read state, kept across a rebuild when retainFormState. */
    public Object activeForm;
    public Object formState;
    public boolean retainFormState;
    public List items = Collections.EMPTY_LIST;
    /** The dues above the cards, and the exact-alarm hint. */
    public LinearLayout duesList;
    public TextView alarmHint;
    /** The lock panel over the screen while the app lock is engaged. */
    public CollapsiblePanel panel;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(UiFactory.applyFontScale(UiFactory.applyLanguage(base)));
    }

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
        pendingLink = deepLink;
        content = UiFactory.verticalLayout(this);
        content.setPadding(dp(16), dp(16), dp(16), dp(16));
        // Close, title, refresh, the manage list and add (CommitmentsClickListener 1, 2, 4, 3).
        LinearLayout bar = UiFactory.horizontalLayout(this);
        bar.addView(button("✕", getString(R.string.about_whats_new_close), 1));
        TextView title = createText(getString(R.string.commitments_manage_title), 20.0f, textPrimary, UiFactory.mediumTypeface(this));
        applyTitleStyle(title);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
        bar.addView(button("⟳", getString(R.string.dashboard_refresh), 2));
        bar.addView(button("☰", getString(R.string.commitments_manage_title), 4));
        bar.addView(button("+", getString(R.string.commitments_card_empty_action), 3));
        content.addView(bar);
        // Shown while reminders are on but alarms cannot be exact; a tap asks for exact alarms.
        alarmHint = createText(getString(R.string.commitments_exact_alarm_hint), 13.0f, UiFactory.colorOf(this, R.color.accent), null);
        alarmHint.setOnClickListener(new CommitmentsClickListener(this, 0));
        alarmHint.setVisibility(View.GONE);
        content.addView(alarmHint, marginParams(0, 8, 0, 0));
        statusView = createText("", 13.0f, textSecondary, null);
        statusView.setVisibility(View.GONE);
        content.addView(statusView, marginParams(0, 8, 0, 0));
        duesList = UiFactory.verticalLayout(this);
        content.addView(duesList, marginParams(0, 12, 0, 0));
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
        // Back from the exact-alarm settings, the hint goes once alarms can be exact.
        if (UiFactory.canScheduleExactAlarms(this)) alarmHint.setVisibility(View.GONE);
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

    /**
     * The dues first, then one card per commitment: title, amount coloured by sign, frequency and
     * next due. The deep-linked due (else its commitment's card) is marked and scrolled to once laid out.
     */
    public final void render() {
        list.removeAllViews();
        renderDues();
        boolean reminders = false;
        for (CalendarConverter record : (List<CalendarConverter>) items) reminders |= record.active;
        alarmHint.setVisibility(reminders && !UiFactory.canScheduleExactAlarms(this) ? View.VISIBLE : View.GONE);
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
            if (linkTarget == null && pendingLink != null && record.id.equals(pendingLink.commitmentId)) markLinked(card);
        }
    }

    /** The row the deep link marked in the last render, if any. */
    public View linkTarget;

    public final void markLinked(View row) {
        linkTarget = row;
        row.setBackground(roundedBackground(UiFactory.colorOf(this, R.color.expressive_primary_container), 14.0f));
        row.addOnLayoutChangeListener(new LayoutChangeListener(this, pendingLink));
    }

    /**
     * Each commitment's dues through today and its next one, oldest first, each with a paid box
     * (settle) and, for a series, its own amount (showDueEditor). Paid dues of months before this
     * one are grouped by month under the "Show older paid" toggle (ViewUpdateRunnable kind 0).
     */
    public final void renderDues() {
        duesList.removeAllViews();
        linkTarget = null;
        long now = System.currentTimeMillis();
        ArrayList<TimedSnapshot> dues = new ArrayList<>();
        for (CalendarConverter record : (List<CalendarConverter>) items) {
            long tomorrow = record.schedule.toEpochMillis(ResultCallback.toLocalDate(now, record.schedule.zone).plusDays(1L));
            record.schedule.scan(record.period, record.start, tomorrow, due -> dues.add(new TimedSnapshot(record, due, record.skippedDates.contains(due))), -1);
            Long next = nextDue(record, tomorrow);
            if (next != null) dues.add(new TimedSnapshot(record, next, record.skippedDates.contains(next)));
        }
        dues.sort((a, b) -> Long.compare(a.timestamp, b.timestamp));
        int[] month = CalendarConverter.toDateParts(now, calendarMode);
        Totals older = new Totals();
        int olderCount = 0;
        for (TimedSnapshot due : dues) {
            int[] parts = CalendarConverter.toDateParts(due.timestamp, calendarMode);
            boolean linked = pendingLink != null && due.zone.id.equals(pendingLink.commitmentId) && due.timestamp == pendingLink.dueTime;
            if (due.flag && !linked && (parts[0] < month[0] || parts[0] == month[0] && parts[1] < month[1])) {
                BalanceState group = older.labels.isEmpty() ? null : (BalanceState) older.labels.get(older.labels.size() - 1);
                if (group == null || group.typeCode != parts[0] || group.groupCode != parts[1]) older.labels.add(group = new BalanceState(parts[0], parts[1]));
                group.entries.add(due);
                olderCount++;
                continue;
            }
            LinearLayout row = UiFactory.horizontalLayout(this);
            CheckBox paid = new CheckBox(this);
            paid.setChecked(due.flag);
            paid.setOnCheckedChangeListener((box, checked) -> settle(due.zone, due.timestamp, checked));
            row.addView(paid);
            TextView text = createText(due.zone.title + " · " + formatDate(due.timestamp, calendarMode, due.zone.schedule.zone) + " · " + formatMoney(BigInteger.valueOf(due.offset)),
                    14.0f, due.offset < 0 ? negativeColor : positiveColor, null);
            if (due.zone.period != 0) text.setOnClickListener(v -> showDueEditor(due));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
            duesList.addView(row);
            if (linked) markLinked(row);
        }
        if (olderCount == 0) return;
        TextView toggle = createText("", 13.0f, UiFactory.colorOf(this, R.color.accent), null);
        LinearLayout panel = UiFactory.verticalLayout(this);
        ViewUpdateRunnable update = new ViewUpdateRunnable(this, new boolean[1], older, panel, toggle, olderCount);
        toggle.setOnClickListener(new DialogClickListener(this, update, 4));
        update.run();
        duesList.addView(toggle, marginParams(0, 8, 0, 0));
        duesList.addView(panel);
    }

    /** Marks the due on day of record paid or not (DayFlagApplier), then its reminders and the list follow. */
    public final void settle(CalendarConverter record, long day, boolean paid) {
        boolean[] applied = {false};
        try {
            EditorRegistry.apply(this, session -> {
                EditorHolder holder = new EditorHolder();
                holder.open = true;
                holder.editor = session;
                new DayFlagApplier(record, record, false, holder, applied).apply(day, paid);
                return Boolean.TRUE;
            });
        } catch (RuntimeException e) {
            showError(e);
        }
        if (applied[0]) CommitmentReminderJobs.requestFullRefresh(this);
        refresh();
    }

    /** One due's own amount (CommitmentDialog): read again off the UI thread (DueEditTask), then filled. */
    public final void showDueEditor(TimedSnapshot due) {
        CommitmentDialog dialog = new CommitmentDialog(this, due);
        dialog.layout.setOrientation(LinearLayout.VERTICAL);
        dialog.layout.setPadding(dp(20), dp(8), dp(20), dp(8));
        dialog.layout.addView(dialog.loadingView);
        dialog.setView(dialog.layout);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.commitments_edit_due_reset), (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.lock_cancel), (DialogInterface.OnClickListener) null);
        openDialog = dialog;
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        new Thread(new DueEditTask(dialog, 0), "due-load").start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 41) notificationAsked[0] = true;
    }

    /** A top-bar button: text, its description, and its CommitmentsClickListener index. */
    public final TextView button(String text, String description, int index) {
        TextView view = createText(text, 22.0f, UiFactory.colorOf(this, R.color.accent), null);
        view.setPadding(dp(10), dp(4), dp(10), dp(4));
        view.setContentDescription(description);
        view.setOnClickListener(new CommitmentsClickListener(this, index));
        return view;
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
        // Runs CommitmentInputWatcher's check once the dialog exists (the pay/receive choice changes the sign it checks).
        Runnable[] revalidate = {() -> { }};
        form.addView(choices(new String[]{getString(R.string.commitments_remaining_payable), getString(R.string.commitments_remaining_receivable)}, flags[0] ? 0 : 1,
                (options, choice) -> new ViewUpdateRunnable(this, flags, choice, new int[1], options, revalidate, 1)));
        int[] start = CalendarConverter.toDateParts(existing != null ? existing.start : System.currentTimeMillis(), calendarMode);
        EditText[] startInputs = dateInputs(form, start);
        int[] repeatSelection = {existing != null ? existing.period : 3};
        // The series panel (how it ends) shows for every repeat but once (ViewUpdateRunnable kind 2).
        LinearLayout series = UiFactory.verticalLayout(this);
        form.addView(choices(new String[]{frequencyLabel(0), frequencyLabel(1), frequencyLabel(2), frequencyLabel(3), frequencyLabel(4)}, repeatSelection[0],
                (options, choice) -> new ViewUpdateRunnable(this, repeatSelection, choice, new int[1], options, series)));
        form.addView(series);
        // Mode 0 counts dues, 1 ends on a date, 2 is open-ended; OptionChoiceTask shows the count or the end date row.
        int[] modeSelection = {existing != null && existing.end != null ? 1 : 2};
        LinearLayout countRow = UiFactory.horizontalLayout(this);
        EditText countInput = input(countRow, "", "#");
        EditText[] endInputs = dateInputs(series, existing != null && existing.end != null ? CalendarConverter.toDateParts(existing.end, calendarMode) : start);
        LinearLayout endRow = (LinearLayout) endInputs[0].getParent();
        DeferredTask showEnd = new DeferredTask(countRow, modeSelection, endRow, 2);
        series.addView(choices(new String[]{"#", getString(R.string.commitments_series_ends, "…"), getString(R.string.commitments_series_open)}, modeSelection[0],
                (options, choice) -> new OptionChoiceTask(this, modeSelection, choice, modeSelection, options, showEnd, () -> revalidate[0].run())), 0);
        series.addView(countRow, 1);
        CheckBox reminder = new CheckBox(this);
        reminder.setText(R.string.commitments_reminder);
        reminder.setChecked(existing != null && existing.active);
        form.addView(reminder);
        // The lead time is shown in the largest unit it is a whole number of, else as typed milliseconds.
        long lead = existing != null ? existing.leadTime : UNIT_FACTORS[2];
        int[] unitSelection = {CUSTOM_UNIT};
        for (int unit = 0; unit < 4; unit++) if (lead % UNIT_FACTORS[unit] == 0) unitSelection[0] = unit;
        LinearLayout details = UiFactory.verticalLayout(this);
        EditText leadInput = input(details, Long.toString(unitSelection[0] == CUSTOM_UNIT ? lead : lead / UNIT_FACTORS[unitSelection[0]]), null);
        // Its unit: minutes, hours, days or weeks (ActionRunnable kind 2 records the pick).
        details.addView(choices(new String[]{getString(R.string.commitments_unit_minutes), getString(R.string.commitments_unit_hours), getString(R.string.commitments_unit_days), getString(R.string.commitments_unit_weeks)},
                unitSelection[0], (options, choice) -> new ActionRunnable(this, unitSelection, choice, options)));
        TextView exactHint = createText(getString(R.string.commitments_exact_alarm_hint), 13.0f, textSecondary, null);
        exactHint.setOnClickListener(new CommitmentsClickListener(this, 0));
        form.addView(details);
        form.addView(exactHint);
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
        series.setVisibility(repeatSelection[0] != 0 ? View.VISIBLE : View.GONE);
        showEnd.run();
        details.setVisibility(reminder.isChecked() ? View.VISIBLE : View.GONE);
        exactHint.setVisibility(reminder.isChecked() && !UiFactory.canScheduleExactAlarms(this) ? View.VISIBLE : View.GONE);
        reminder.setOnCheckedChangeListener(new ReminderToggleListener(this, details, exactHint, notificationAsked));
        EntryFormSupplier supplier = new EntryFormSupplier(id, titleInput, valueInput, flags, repeatSelection, startInputs, modeSelection, countInput, endInputs, reminder, leadInput, unitSelection);
        activeForm = supplier;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(existing != null ? existing.title : getString(R.string.commitments_manage_title))
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.lock_cancel, null);
        // A stored commitment can be deleted, after CommitmentDeleteListener's confirmation.
        if (existing != null) builder.setNeutralButton(R.string.commitments_delete, new CommitmentDeleteListener(this, existing.id, 1));
        AlertDialog dialog = builder.show();
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, supplier, 1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CommitmentSaveListener(calendarMode, existing, dialog, reminder, leadInput, countInput, titleInput, valueInput, this, zone, unitSelection, repeatSelection, modeSelection, startInputs, endInputs, flags));
        // OK is enabled only while the title and amount are valid; the amount takes separators as typed.
        CommitmentInputWatcher watcher = new CommitmentInputWatcher(this, valueInput, dialog, titleInput, flags);
        titleInput.addTextChangedListener(watcher);
        valueInput.addTextChangedListener(watcher);
        revalidate[0] = () -> watcher.afterTextChanged(null);
        revalidate[0].run();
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

    /** A row of options, one selected; a tap runs the step that picked makes for the options and its index. */
    public final LinearLayout choices(String[] labels, int selected, java.util.function.BiFunction<TextView[], Integer, Runnable> picked) {
        LinearLayout row = UiFactory.horizontalLayout(this);
        TextView[] options = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            options[i] = createText(labels[i], 13.0f, textSecondary, null);
            options[i].setPadding(dp(8), dp(6), dp(8), dp(6));
            options[i].setOnClickListener(v -> picked.apply(options, index).run());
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
        // An edit is a newer version of the commitment (CommitmentMerger keeps the newer one on restore).
        if (existing != null) record.version = existing.version + 1;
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
