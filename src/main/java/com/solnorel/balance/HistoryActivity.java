/*
 * The history screen: the transactions of the bank SMS (and the stored ones) as rows, newest first,
 * narrowed by the bank, account, direction and date-range filters and by the search terms. It holds
 * the screen's state (filters, request and generation counters, open dialogs, colours, views) for
 * the tasks and listeners of app.core that load, render and edit it, and gives them the small
 * view, format and match helpers they share.
 */
package com.solnorel.balance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.BankPatterns;
import app.core.CashLock;
import app.core.ContextHelper;
import app.core.CsvStagingWriter;
import app.core.CurrencyPrefs;
import app.core.DeviceIds;
import app.core.JalaliDate;
import app.core.LedgerEntry;
import app.core.LockManager;
import app.core.SmsParser;
import app.core.UiFactory;
import app.core.BalanceSnapshot;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class HistoryActivity extends Activity {
    // The one main-thread handler that the screen and its tasks post to.
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // Filters: banks (sources, "Cash" for cash entries), account keys, chosen codes, direction
    // (0 all, 1 deposits, -1 withdrawals), range preset (0 all, 1 week, 2 month, 3 year) and search.
    public final LinkedHashSet<String> sourceFilter = new LinkedHashSet<>();
    public final LinkedHashSet<String> accountFilter = new LinkedHashSet<>();
    public final LinkedHashSet<String> selectedCodes = new LinkedHashSet<>();
    public final Set<String> selectedItems = new LinkedHashSet<>();
    public final Set<String> selectedGroups = new LinkedHashSet<>();
    public final LinkedHashSet<String> selection = new LinkedHashSet<>();
    public final Set<String> expandedMonths = new HashSet<>();
    public final Set<Integer> expandedDays = new HashSet<>();
    public final LinkedHashMap<Integer, List> loadedDays = new LinkedHashMap<>();
    public String filterSelection;
    public String singleGroup;
    public int directionFilter;
    public int rangePreset;
    public String searchQuery = "";
    public ArrayList<String> tagChoices;
    public final LinkedHashMap<String, app.core.RecordInfo> residualNotes = new LinkedHashMap<>();

    // The entries of the last load, and the ones the filters let through.
    public final ArrayList<LedgerEntry> entries = new ArrayList<>();
    public final ArrayList<LedgerEntry> shown = new ArrayList<>();

    // Requests and generations: a task posted for an older one changes nothing.
    public int currentRequest;
    public int historyGeneration;
    public int refreshGeneration;
    public int reloadGeneration;
    public int saveGeneration;
    public int noteGeneration;
    public int noteRequestId;
    public int noteDialogId;
    public int loadToken;
    public int pageRequest;
    public int progressToken;
    public int progressVersion;
    public int progressSerial;
    public int exportSeq;
    public int currentPage;
    public int selectedTab;
    public int selectedIndex;
    public int activeSelectionStart;
    public int activeSelectionEnd;
    public int unaccountedCount;
    public int savedScrollY;
    public int topInset;
    public float scrollOffset;
    public String savedScrollKey;
    public Object pendingPage;
    public Object loadedSnapshot;
    public Object pendingPlaceholder;

    // Flags of the screen's life and of its loads.
    public boolean started;
    public boolean resumed;
    public boolean inForeground;
    public boolean uiActive;
    public boolean loading;
    public boolean loadingEnabled = true;
    public boolean loadPending;
    public boolean refreshPending;
    public boolean reloadPending;
    public boolean needsReload;
    public boolean pageLoading;
    public boolean refreshOnSuccess;
    public boolean observerActive;
    public boolean restoreScroll;
    public boolean exporting;
    public boolean exportInProgress;
    public boolean noteDialogShown;
    public boolean cloudMode;
    public boolean useJalali;
    public boolean calendarSettings;
    public boolean rtlLayout;

    // Colours of the theme.
    public int textColor;
    public int secondaryTextColor;
    public int mutedTextColor;
    public int accentColor;
    public int backgroundColor;
    public int surfaceColor;
    public int cardColor;
    public int rowColor;

    // Views and dialogs.
    public LinearLayout root;
    public LinearLayout content;
    public ScrollView scrollView;
    public EditText searchInput;
    public TextView statusText;
    public TextView stageText;
    public TextView filterSummary;
    public AlertDialog activeDialog;
    public android.app.Dialog progressDialog;
    public android.widget.ProgressBar progressBar;
    public TextView progressLabel;
    public android.app.Dialog exportDialog;
    public LinearLayout exportDialogContent;
    public TextView exportDialogStatus;
    public final LinkedHashSet<AlertDialog> openDialogs = new LinkedHashSet<>();
    public final ArrayList<Drawable> shimmerDrawables = new ArrayList<>();
    public android.animation.ValueAnimator shimmerAnimator;
    public Runnable clearClipTask;
    public Runnable clipboardClearTask;
    public SharedPreferences prefs;
    // When a details dialog last opened; taps within the gate's interval are ignored.
    public final java.util.concurrent.atomic.AtomicLong detailsGate = new java.util.concurrent.atomic.AtomicLong(Long.MIN_VALUE / 2);
    public int displayedPosition = -1;
    public int loadRequest;
    public final LinkedHashMap<String, app.core.HistoryPage> historyPages = new LinkedHashMap<>();
    // The custom date range (a ProgressReporter built from two dates, EMPTY for none).
    public app.core.ProgressReporter dateFilter = app.core.ProgressReporter.EMPTY;
    // The cash-entry dialogs; the same controller loads an entry's notes before it is edited.
    public app.core.HistoryDialogController historyDialogs, annotationLoader;
    // The bank and account choices the filter dialogs last read (primary: the account keys).
    public volatile app.core.LoadResult cachedTotals;
    public final app.core.Refreshable statusController = this::updateLoadingState;
    // The search posted by the last edit of the search field, still waiting out its delay.
    public app.core.ActionRunnable2 pendingSearch;
    // The lock panel over this screen and the pull-to-refresh list; null while the screen has none.
    public app.core.CollapsiblePanel appLock;
    public app.core.PullRefreshLayout pullRefresh;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(UiFactory.applyFontScale(UiFactory.applyLanguage(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiFactory.applyUserTheme(this);
        super.onCreate(savedInstanceState);
        prefs = ContextHelper.prefs(this);
        boolean dark = UiFactory.isDarkTheme(this);
        textColor = dark ? 0xFFECEFF4 : 0xFF1B1F24;
        secondaryTextColor = dark ? 0xFFB0B8C4 : 0xFF5A6470;
        mutedTextColor = dark ? 0xFF8A94A0 : 0xFF7A8490;
        backgroundColor = dark ? 0xFF101418 : 0xFFF4F6F8;
        surfaceColor = dark ? 0xFF1C2228 : 0xFFFFFFFF;
        cardColor = surfaceColor;
        rowColor = dark ? 0xFF232A31 : 0xFFF0F2F5;
        accentColor = dark ? 0xFF8AB4F8 : 0xFF1A73E8;
        rtlLayout = UiFactory.isPersian(this);
        useJalali = UiFactory.useJalali(this);
        calendarSettings = useJalali;
        // Filters handed by a dashboard row: its bank, and its account when it has one.
        String bank = getIntent().getStringExtra("bank_filter");
        String account = getIntent().getStringExtra("account_filter");
        if (bank != null) sourceFilter.add(bank);
        if (bank != null && account != null) accountFilter.add(CashLock.accountKey(bank, account));

        root = UiFactory.verticalLayout(this);
        root.setBackgroundColor(backgroundColor);
        root.setPadding(dp(16), dp(16), dp(16), 0);
        root.addView(createLabel(getString(R.string.cash_dashboard_history), 20, textColor, UiFactory.mediumTypeface(this)));
        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setTextColor(textColor);
        searchInput.setHintTextColor(secondaryTextColor);
        root.addView(searchInput, marginParams(0, 8, 0, 0));
        searchInput.addTextChangedListener(new app.core.ChangeWatcher(this, 3));
        // The filter and export chips: banks, accounts, custom range, deposits and withdrawals (a second tap shows all), CSV.
        app.core.ChipLayout chips = new app.core.ChipLayout(this);
        String[] chipLabels = {getString(R.string.history_filter_banks_title), getString(R.string.history_filter_accounts_title),
                getString(R.string.history_filter_custom_range_title), getString(R.string.history_deposit), getString(R.string.history_withdrawal), "CSV"};
        View.OnClickListener[] chipActions = {v -> new app.core.HistoryTask(this, 8).run(), v -> new app.core.HistoryTask(this, 12).run(),
                v -> new app.core.HistoryTask(this, 6).run(), v -> setDirectionFilter(directionFilter == 1 ? 0 : 1),
                v -> setDirectionFilter(directionFilter == -1 ? 0 : -1), new app.core.HistoryClickListener2(this, 2)};
        for (int i = 0; i < chipLabels.length; i++) {
            TextView chip = createLabel(chipLabels[i], 13, accentColor, null);
            chip.setPadding(dp(10), dp(6), dp(10), dp(6));
            chip.setBackground(roundedBackground(rowColor, 14));
            chip.setOnClickListener(chipActions[i]);
            chips.addView(chip);
        }
        root.addView(chips, marginParams(0, 8, 0, 0));
        filterSummary = createLabel("", 13, secondaryTextColor, null);
        root.addView(filterSummary);
        statusText = createLabel("", 13, mutedTextColor, null);
        root.addView(statusText);
        scrollView = new ScrollView(this);
        content = UiFactory.verticalLayout(this);
        scrollView.addView(content);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));
        // The lock panel goes on top and stays hidden until onStart decides; passing it renders the list again.
        android.widget.FrameLayout frame = new android.widget.FrameLayout(this);
        frame.addView(root);
        appLock = new app.core.CollapsiblePanel(this);
        appLock.setUnlockListener(new app.core.TaskAdapter(this, 10));
        appLock.setCancelListener(appLock::reset);
        frame.addView(appLock);
        appLock.setVisibility(View.GONE);
        setContentView(frame);
        historyDialogs = annotationLoader = new app.core.HistoryDialogController(this, this::reloadHistory, () -> { }, () -> CashLock.isBalanceHidden(this));
        updateFilterSummary();
        reloadHistory();
    }

    // The document chosen for a CSV export (HistoryClickListener2): the rows the filters and search let through go there.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 31) return;
        LockManager.clearPicker();
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        exporting = true;
        new Thread(new app.core.CsvExportTask(this, getApplicationContext(), String.join(",", parseQueryTerms(searchQuery)), true,
                new LinkedHashSet<>(sourceFilter), new LinkedHashSet<>(accountFilter),
                new app.core.ProgressReporter(directionFilter, 4, (JalaliDate) dateFilter.data, (JalaliDate) dateFilter.owner),
                useJalali, new ArrayList(), new app.core.ProgressReporter(this, 0, 0, new long[1]), getContentResolver(),
                data.getData(), ++exportSeq), "BalanceHistory").start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LockManager.attachForeground(this);
        if (LockManager.prefs(this).getBoolean("lock_enabled", false) && LockManager.locked) appLock.showLock();
        else appLock.hideLock();
        started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        inForeground = true;
        uiActive = true;
    }

    @Override
    protected void onPause() {
        if (LockManager.prefs(this).getBoolean("lock_enabled", false)) {
            LockManager.recordBackground(this);
            if (LockManager.locked) appLock.showLock();
        }
        resumed = false;
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        uiActive = false;
        if (historyDialogs != null) historyDialogs.cancel();
        for (AlertDialog dialog : new ArrayList<>(openDialogs)) dialog.dismiss();
        openDialogs.clear();
        super.onDestroy();
    }

    // --- loading and rendering ---

    /** Reads the entries again on a background thread and shows them when this is still the newest load. */
    public void reloadHistory() {
        final int request = ++currentRequest;
        final Context context = getApplicationContext();
        loading = true;
        needsReload = false;
        statusText.setText(R.string.history_stage_loading);
        new Thread(() -> {
            ArrayList<LedgerEntry> read = readEntries(context);
            MAIN_HANDLER.post(() -> {
                if (request != currentRequest || isDestroyed()) return;
                entries.clear();
                entries.addAll(read);
                loading = false;
                render();
            });
        }, "BalanceHistory").start();
    }

    /** Starts a load for a request unless a newer one has started since. */
    public void startLoad(int request, Context context, boolean force) {
        if (request == loadRequest || force) reloadHistory();
    }

    public void reloadHistory(int generation, Context context, boolean force) {
        if (generation == reloadGeneration || force) reloadHistory();
    }

    public static void refresh(HistoryActivity activity, Context context) {
        if (!activity.isDestroyed()) activity.reloadHistory();
    }


    /** Loads through the preferences' settings: the history again unless a load is under way. */
    public void loadHistory(SharedPreferences preferences, Context context, boolean force) {
        if (force || !loading) reloadHistory();
    }

    /**
     * The bank SMS of the inbox as entries, with the stored transactions (cash, restored) of
     * transactions.db that the inbox lacks; newest first.
     */
    public static ArrayList<LedgerEntry> readEntries(Context context) {
        LinkedHashMap<String, LedgerEntry> byKey = new LinkedHashMap<>();
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE}, null, null, "date DESC")) {
            while (c != null && c.moveToNext()) {
                String bank = BankPatterns.bankFor(c.getString(0));
                if (bank == null) continue;
                LedgerEntry entry = SmsParser.parse(bank, c.getString(1), c.getLong(2));
                if (entry != null) byKey.put(CashLock.entryKey(entry), entry);
            }
        } catch (RuntimeException e) {
            android.util.Log.w("BalanceHistory", "inbox read failed", e);
        }
        try {
            DeviceIds.visitEntries(context, 200, entry -> byKey.putIfAbsent(CashLock.entryKey(entry), entry));
        } catch (RuntimeException e) {
            android.util.Log.w("BalanceHistory", "stored history read failed", e);
        }
        ArrayList<LedgerEntry> list = new ArrayList<>(byKey.values());
        Collections.sort(list, (a, b) -> Long.compare(b.date, a.date));
        return list;
    }

    /** Shows the loaded entries that pass every filter and the search, one row each. */
    public void render() {
        shown.clear();
        ArrayList<String> terms = parseQueryTerms(searchQuery);
        long from = rangeStart(rangePreset, System.currentTimeMillis());
        // With tags chosen, an entry stays only when it carries every one of them (kind 4 of its key).
        LinkedHashMap tags = new LinkedHashMap();
        if (!selectedCodes.isEmpty()) try (app.core.MetadataLookup dao = app.core.MetadataLookup.open(this)) {
            ArrayList<String> keys = new ArrayList<>();
            for (LedgerEntry entry : entries) keys.add(CashLock.entryKey(entry));
            tags = dao.tagsBatch(keys);
        }
        for (LedgerEntry entry : entries) {
            if (!matchesFilters(entry, sourceFilter, accountFilter)) continue;
            List<Object> own = (List<Object>) tags.getOrDefault(CashLock.entryKey(entry), Collections.emptyList());
            if (!selectedCodes.stream().allMatch(code -> own.stream().anyMatch(new app.core.TagMatcher(code, 0)))) continue;
            if ((directionFilter == 1 && entry.amount <= 0) || (directionFilter == -1 && entry.amount >= 0)) continue;
            if (entry.date < from) continue;
            int[] parts = dateParts(entry.date);
            JalaliDate day = JalaliDate.ofDate(parts[0], parts[1], parts[2], useJalali);
            if ((dateFilter.data != null && day.compareTo((JalaliDate) dateFilter.data) < 0)
                    || (dateFilter.owner != null && day.compareTo((JalaliDate) dateFilter.owner) > 0)) continue;
            if (!terms.isEmpty() && !matchesAll(entryText(entry), terms)) continue;
            shown.add(entry);
        }
        content.removeAllViews();
        for (LedgerEntry entry : shown) content.addView(entryRow(entry), marginParams(0, 0, 0, 8));
        statusText.setText("");
    }

    // One entry's row: bank and account, signed amount, date and time.
    private View entryRow(LedgerEntry entry) {
        LinearLayout row = UiFactory.verticalLayout(this);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setBackground(roundedBackground(rowColor, 12));
        row.setOnClickListener(new app.core.HistoryRowClickListener(this, "Cash".equals(entry.bank), entry));
        boolean persian = UiFactory.isPersian(this);
        String title = BankPatterns.displayName(this, entry.bank) + (entry.account == null ? "" : " · " + entry.account);
        row.addView(createLabel(title, 14, textColor, null));
        String amount = formatEntryAmount(this, "toman".equals(CurrencyPrefs.readCurrency(this)), persian, entry);
        row.addView(createLabel(amount + " " + CurrencyPrefs.currencyLabel(this), 15,
                entry.amount > 0 ? 0xFF2E7D32 : 0xFFC62828, null));
        row.addView(createLabel(UiFactory.formatDateTime(this, entry.date), 12, mutedTextColor, null));
        return row;
    }

    // The text the search terms are matched against for one entry.
    private String entryText(LedgerEntry entry) {
        boolean persian = UiFactory.isPersian(this);
        int[] parts = dateParts(entry.date);
        JalaliDate date = JalaliDate.ofDate(parts[0], parts[1], parts[2], useJalali);
        return entrySearchFields(entry, BankPatterns.displayName(this, entry.bank),
                getString(entry.amount > 0 ? R.string.history_deposit : R.string.history_withdrawal),
                entry.category, null, entry.commitment, null,
                formatEntryAmount(this, "toman".equals(CurrencyPrefs.readCurrency(this)), persian, entry),
                null, UiFactory.formatDateTime(this, entry.date), formatTime(entry.date, persian),
                JalaliDate.monthName(date.month, useJalali, persian), null, null, null);
    }

    // The first moment a range preset keeps: 0 all time, 1 the last week, 2 month, 3 year.
    public static long rangeStart(int preset, long now) {
        switch (preset) {
            case 1: return now - 7L * 86400000L;
            case 2: return now - 30L * 86400000L;
            case 3: return now - 365L * 86400000L;
            default: return Long.MIN_VALUE;
        }
    }

    public void setRangePreset(int preset) {
        rangePreset = preset;
        updateFilterSummary();
        render();
    }

    public void setDirectionFilter(int direction) {
        directionFilter = direction;
        updateFilterSummary();
        render();
    }

    /** Renders a page for the current request and marks it shown. */
    public void render(int request, int position) {
        if (request != currentRequest) return;
        currentPage = position;
        showPage(position);
    }

    public void showPage(int position) {
        displayedPosition = position;
        render();
    }

    /** Reads the page of a day next to anchor (newer or older) of the open result off the UI thread; ShowHistoryPage keeps it. */
    public void openPage(int day, app.core.TimeRange anchor, boolean newer) {
        pageLoading = true;
        new Thread(new app.core.HistoryPageLoader(this, getApplicationContext(), (app.core.HistoryResult) pendingPage,
                Integer.toString(day), anchor, newer, historyGeneration, ++pageRequest)).start();
    }
    public boolean isDisplayed(int position) { return displayedPosition == position; }
    public void onRendered(int request) { if (request == currentRequest) loadPending = false; }
    public void updateLoadingState() { statusText.setText(loading || loadPending ? getString(R.string.history_stage_loading) : ""); }
    public void resetViews() { shimmerDrawables.clear(); }

    /** Accepts an entry of an export or a load when it fits the filters, the range and the search terms. */
    public boolean collectEntry(Context context, LedgerEntry entry, LinkedHashSet sources, LinkedHashSet accounts,
            app.core.ProgressReporter range, boolean jalali, ArrayList pending, ArrayList terms, app.core.CipherKeys keys) {
        if (!matchesFilters(entry, sources, accounts)) return false;
        int direction = range.index;
        if ((direction == 1 && entry.amount <= 0) || (direction == -1 && entry.amount >= 0)) return false;
        int[] parts = dateParts(entry.date);
        JalaliDate date = JalaliDate.ofDate(parts[0], parts[1], parts[2], jalali);
        if (range.data != null && date.compareTo((JalaliDate) range.data) < 0) return false;
        if (range.owner instanceof JalaliDate && date.compareTo((JalaliDate) range.owner) > 0) return false;
        if (terms.isEmpty()) return true;
        boolean persian = UiFactory.isPersian(context);
        return matchesAll(entrySearchFields(entry, BankPatterns.displayName(context, entry.bank),
                context.getString(entry.amount > 0 ? R.string.history_deposit : R.string.history_withdrawal),
                entry.category, null, entry.commitment, null,
                formatEntryAmount(context, "toman".equals(CurrencyPrefs.readCurrency(context)), persian, entry), null,
                UiFactory.formatDateTime(context, entry.date), formatTime(entry.date, persian),
                JalaliDate.monthName(date.month, jalali, persian), yearLabel(date, persian), null, null), terms);
    }

    /** Details of one entry: its bank, account, amount, time and message. */
    public void showEntry(LedgerEntry entry) {
        String text = BankPatterns.displayName(this, entry.bank) + (entry.account == null ? "" : " · " + entry.account)
                + "\n" + formatEntryAmount(this, "toman".equals(CurrencyPrefs.readCurrency(this)), UiFactory.isPersian(this), entry)
                + " " + CurrencyPrefs.currencyLabel(this) + "\n" + UiFactory.formatDateTime(this, entry.date)
                + (entry.content == null ? "" : "\n\n" + entry.content);
        showDialog(new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).create());
    }

    /** Details of one residual span: its account, amount and dates. */
    public void showSnapshot(BalanceSnapshot snapshot) {
        String text = BankPatterns.displayName(this, snapshot.bank) + (snapshot.account == null ? "" : " · " + snapshot.account)
                + "\n" + getString(R.string.residual_label) + " " + CurrencyPrefs.formatAmount(this, snapshot.amount)
                + "\n" + UiFactory.formatRange(this, snapshot.fromDate, snapshot.toDate);
        showDialog(new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).create());
    }

    /** The items of an editable list, each with a remove button, and their count in summary. */
    public void renderList(LinearLayout container, List items, TextView summary) {
        container.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            TextView item = createLabel(String.valueOf(items.get(i)) + "  \u00d7", 14, textColor, null);
            item.setPadding(dp(8), dp(6), dp(8), dp(6));
            item.setOnClickListener(new app.core.RemoveItemListener(this, i, items, container, summary));
            container.addView(item);
        }
        if (summary != null) summary.setText(items.isEmpty() ? "" : localize(Integer.toString(items.size())));
    }


    /** One check box per known tag; checking one adds it to selected. */
    public void showTagChoices(LinearLayout layout, ArrayList tags, LinkedHashSet selected, AlertDialog dialog) {
        layout.removeAllViews();
        for (Object tag : tags) {
            android.widget.CheckBox box = new android.widget.CheckBox(this);
            box.setText(String.valueOf(tag));
            box.setTextColor(textColor);
            box.setChecked(selected.contains(tag));
            box.setOnCheckedChangeListener((view, checked) -> { if (checked) selected.add(tag); else selected.remove(tag); });
            layout.addView(box);
        }
    }

    /** One check box per account key; the checked ones end up in chosen. */
    public void fillAccountOptions(ArrayList accounts, LinkedHashSet<String> chosen, ArrayList<String> labels, LinearLayout wrap) {
        wrap.removeAllViews();
        chosen.addAll(accountFilter);
        for (Object account : accounts) {
            String key = String.valueOf(account);
            labels.add(key);
            android.widget.CheckBox box = new android.widget.CheckBox(this);
            box.setText(key);
            box.setTextColor(textColor);
            box.setChecked(chosen.contains(key));
            box.setOnCheckedChangeListener((view, checked) -> { if (checked) chosen.add(key); else chosen.remove(key); });
            wrap.addView(box);
        }
    }

    /** The bank and account choices: the saved balances' account keys (none when they could not be read). */
    public app.core.LoadResult totalsFor(List choices) {
        return new app.core.LoadResult(choices == null ? new ArrayList<>() : new ArrayList<>(choices), null);
    }

    /** One check box per bank of the choices' account keys; the checked ones end up in chosen, each bank's name in labels. */
    public void fillBankOptions(app.core.LoadResult choices, LinkedHashSet<String> chosen, LinkedHashMap<String, String> labels, LinearLayout wrap) {
        wrap.removeAllViews();
        chosen.addAll(sourceFilter);
        for (Object key : (List) choices.primary) {
            String bank = String.valueOf(key).split("\\|", 2)[0];
            labels.put(bank, BankPatterns.displayName(this, bank));
        }
        for (String bank : labels.keySet()) {
            android.widget.CheckBox box = new android.widget.CheckBox(this);
            box.setText(labels.get(bank));
            box.setTextColor(textColor);
            box.setChecked(chosen.contains(bank));
            box.setOnCheckedChangeListener((view, checked) -> { if (checked) chosen.add(bank); else chosen.remove(bank); });
            wrap.addView(box);
        }
    }

    /** Month rows: a header per MonthSummary that opens or closes it; an open month lists its entries. */
    public void renderMonths(LinearLayout container, List months) {
        container.removeAllViews();
        for (Object item : months) {
            app.core.MonthSummary month = (app.core.MonthSummary) item;
            boolean open = expandedMonths.contains(month.monthKey());
            TextView header = createLabel(JalaliDate.monthName(month.month, useJalali, rtlLayout) + " " + month.year
                    + "  " + amountText(month.net.longValue()), 15, textColor, null);
            header.setOnClickListener(new app.core.FilterClickListener2(this, open, month, container, months, 0));
            container.addView(header, marginParams(0, 8, 0, 4));
            if (open) for (Object entry : month.entries) container.addView(entryRow((LedgerEntry) entry), marginParams(0, 0, 0, 8));
        }
    }

    /** Day rows: a header per day (BalanceState2) that opens or closes it; an open day lists its loaded entries. */
    public void renderDays(LinearLayout container, List days) {
        container.removeAllViews();
        for (Object item : days) {
            app.core.BalanceState2 day = (app.core.BalanceState2) item;
            boolean open = expandedDays.contains(day.store.key());
            TextView header = createLabel(app.core.DateRangeCalendar.formatDate(day.store, useJalali, rtlLayout)
                    + "  " + amountText(day.total.longValue()), 14, secondaryTextColor, null);
            header.setOnClickListener(new app.core.FilterClickListener2(this, open, day, container, days, 1));
            container.addView(header, marginParams(0, 6, 0, 4));
            if (open) for (Object entry : loadedDays.get(day.store.key())) container.addView(entryRow((LedgerEntry) entry), marginParams(0, 0, 0, 8));
        }
    }

    /**
     * Gathers the loaded entries of one day (its JalaliDate key) into loadedDays, unless it is there
     * already and force is not set, and opens it; then runs then, or shows the list again.
     */
    public void loadDay(int key, Runnable then, boolean force) {
        if (force || !loadedDays.containsKey(key)) {
            ArrayList<LedgerEntry> day = new ArrayList<>();
            for (LedgerEntry entry : entries) {
                int[] parts = dateParts(entry.date);
                if (JalaliDate.ofDate(parts[0], parts[1], parts[2], useJalali).key() == key) day.add(entry);
            }
            loadedDays.put(key, day);
        }
        expandedDays.add(key);
        if (then != null) then.run(); else render();
    }

    /** The day pages of the chosen dates, read again from a cached result's cursor, as a fresh load keeps them. */
    public static LinkedHashMap filterAccountTotals(Context context, app.core.HistoryResult history, LinkedHashSet dates) {
        LinkedHashMap pages = new LinkedHashMap();
        try (app.core.MetadataLookup dao = app.core.MetadataLookup.open(context)) {
            // 128 rows a day, as RenderRequest.queryOptions reads ahead; sorted is the load's calendar flag.
            for (Object date : dates) pages.put(date, app.core.HistoryLoader.buildHistoryResult(dao, history.cursor.read((String) date, 128), history.sorted));
        }
        return pages;
    }

    /** The header figures of a load: its income, expense, balance and entry count, and the dates of its day pages. */
    public static app.core.Totals summarize(app.core.HistoryResult history, java.util.Map pages) {
        app.core.Totals totals = new app.core.Totals();
        totals.income = history.openIncome;
        totals.expense = history.openExpense;
        totals.balance = history.openBalance;
        totals.count = history.count;
        totals.labels.addAll(pages.keySet());
        return totals;
    }

    /** Saves the typed note of a residual span and closes the dialog once it is saved. */
    public void submitDialog(AlertDialog dialog, EditText input, BalanceSnapshot snapshot, String text,
            AtomicBoolean pending, AtomicBoolean active) {
        if (!pending.compareAndSet(false, true)) return;
        final Context context = getApplicationContext();
        final int generation = ++saveGeneration;
        setTreeEnabled(input, false);
        new Thread(() -> {
            boolean saved;
            try {
                CashLock.writeResidualNote(context, snapshot, text == null ? "" : text);
                saved = true;
            } catch (RuntimeException e) {
                saved = false;
            }
            final boolean ok = saved;
            MAIN_HANDLER.post(() -> {
                pending.set(false);
                if (!active.get() || generation != saveGeneration || isDestroyed()) return;
                setTreeEnabled(input, true);
                if (ok) { dialog.dismiss(); onNoteSaved(); }
                else android.widget.Toast.makeText(this, R.string.note_save_failed, android.widget.Toast.LENGTH_SHORT).show();
            });
        }, "BalanceHistory").start();
    }

    /** True when no source filter narrows the list. */
    public boolean showsAllSources() {
        return sourceFilter.isEmpty();
    }

    public void applySearch() {
        if (searchInput != null && !searchInput.getText().toString().equals(searchQuery)) searchInput.setText(searchQuery);
        updateFilterSummary();
    }

    // A new search starts the list at its top.
    public void onSearchTextEdited() {
        clearScrollRestore();
    }

    public void updateFilterSummary() {
        if (filterSummary == null) return;
        StringBuilder sb = new StringBuilder();
        for (String bank : sourceFilter) UiFactory.appendLine(sb, BankPatterns.displayName(this, bank));
        for (String account : accountFilter) UiFactory.appendLine(sb, account);
        if (directionFilter != 0) UiFactory.appendLine(sb, getString(directionFilter > 0 ? R.string.history_deposit : R.string.history_withdrawal));
        filterSummary.setText(sb.toString());
        filterSummary.setVisibility(sb.length() == 0 ? View.GONE : View.VISIBLE);
    }


    /** Drops one entry from the list shown. */
    public void removeEntry(LedgerEntry entry) {
        entries.remove(entry);
        render();
    }

    /** Lets one tap through per 600 ms: a double tap opens one dialog. */
    public boolean tryEnter(java.util.concurrent.atomic.AtomicLong gate) {
        long now = android.os.SystemClock.uptimeMillis();
        long last = gate.get();
        return now - last >= 600L && gate.compareAndSet(last, now);
    }

    // A dialog's save or removal stays current until a newer one starts; a reload does not make it stale.
    public boolean isCurrentRequest(int request) { return request == saveGeneration; }
    public boolean isCurrentGeneration(int generation) { return generation == saveGeneration; }
    public boolean isStale(int generation) { return generation != historyGeneration; }
    public boolean isReady() { return !loading; }
    public boolean isRtl() { return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL; }

    public void finishLoading() { loading = false; loadPending = false; }
    public void stopLoading() { if (shimmerAnimator != null) shimmerAnimator.cancel(); }
    public void clearPlaceholders() {
        pendingPlaceholder = null;
        if (stageText != null) content.removeView(stageText);
        stageText = null;
    }

    public void onNoteSaved() { ++noteGeneration; render(); }
    public void onScrollInteraction() { restoreScroll = false; }
    public void clearScrollRestore() { restoreScroll = false; savedScrollKey = null; }
    public String scrollStateKey() { return selectedTab + "|" + searchQuery + "|" + sourceFilter + "|" + accountFilter; }
    public void syncScrollState() { savedScrollKey = scrollStateKey(); savedScrollY = scrollView.getScrollY(); }

    // --- dialogs ---

    /** Shows a dialog and keeps it in openDialogs until it is dismissed. */
    public void showDialog(AlertDialog dialog) {
        if (isDestroyed() || isFinishing()) return;
        openDialogs.add(dialog);
        dialog.setOnDismissListener(d -> openDialogs.remove(dialog));
        dialog.show();
    }


    /** Clears active when the dialog goes, so the tasks that wait on it stop. */
    public void watchDialog(AlertDialog dialog, AtomicBoolean active) {
        dialog.setOnDismissListener(d -> { active.set(false); openDialogs.remove(dialog); });
    }

    public static boolean hasTag(ArrayList<String> tags, String tag) {
        for (String t : tags) if (t.equalsIgnoreCase(tag)) return true;
        return false;
    }

    // --- views ---

    public int dp(float value) { return UiFactory.dp(this, value); }

    public LinearLayout.LayoutParams marginParams(int start, int top, int end, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dp(start), dp(top), dp(end), dp(bottom));
        params.setMarginStart(dp(start));
        params.setMarginEnd(dp(end));
        return params;
    }

    public LinearLayout.LayoutParams barParams(int width, int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(width), dp(height));
        params.topMargin = dp(top);
        return params;
    }

    public View skeletonBar() {
        View bar = new View(this);
        GradientDrawable shape = roundedBackground(rowColor, 6);
        shimmerDrawables.add(shape);
        bar.setBackground(shape);
        return bar;
    }

    public TextView createLabel(String text, float size, int color, Typeface typeface) {
        TextView view = UiFactory.bodyText(this, text, size, color);
        if (typeface != null) view.setTypeface(typeface);
        return view;
    }


    public GradientDrawable roundedBackground(int color, float radius) { return UiFactory.roundedRect(this, color, radius); }
    public Drawable pressable(Drawable content) { return UiFactory.pressableBackground(this, content); }

    public static void setTreeEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setTreeEnabled(group.getChildAt(i), enabled);
        }
    }

    // --- formats ---

    public String localize(String text) { return UiFactory.isPersian(this) ? localizeDigits(text) : text; }
    public static String localizeDigits(String text) { return UiFactory.persianDigits(text); }
    public static String localizeNumber(int number) { return localizeDigits(Integer.toString(number)); }

    /** Wraps a value in first-strong isolates so its digits keep their order inside right-to-left text. */
    public static String bracket(String value) { return "\u2068" + value + "\u2069"; }

    /** Masks all but the last four digits of an account number. */
    public static String formatAccountNumber(String account) {
        if (account == null || account.length() <= 4) return account;
        return "\u2068\u2026" + account.substring(account.length() - 4) + "\u2069";
    }

    /** Gregorian year, month (1-12) and day of a moment in the default time zone. */
    public static int[] dateParts(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    public static String formatTime(long millis, boolean persian) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        String time = String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        return persian ? localizeDigits(time) : time;
    }

    public static String yearLabel(JalaliDate date, boolean persian) {
        return persian ? localizeNumber(date.year) : Integer.toString(date.year);
    }

    public static String formatEntryAmount(Context context, boolean toman, boolean persian, LedgerEntry entry) {
        return (entry.amount > 0 ? "+" : entry.amount < 0 ? "\u2212" : "") + CurrencyPrefs.format(toman, persian, Math.abs(entry.amount));
    }

    public String amountText(long amount) { return CurrencyPrefs.formatAmount(this, amount); }

    public String formatMoney(BigInteger amount, boolean persian) {
        return CurrencyPrefs.format("toman".equals(CurrencyPrefs.readCurrency(this)), persian && UiFactory.isPersian(this), amount);
    }

    // --- matching ---

    /** An entry passes when its bank is among the sources and its account among the accounts (an empty set passes all). */
    public static boolean matchesFilters(LedgerEntry entry, LinkedHashSet sources, LinkedHashSet accounts) {
        return (sources.isEmpty() || sources.contains(entry.bank))
                && (accounts.isEmpty() || accounts.contains(CashLock.accountKey(entry.bank, entry.account)));
    }

    /** The search's terms: its words, lower case, with Persian digits read as Latin ones. */
    public static ArrayList<String> parseQueryTerms(String query) {
        ArrayList<String> terms = new ArrayList<>();
        if (query == null) return terms;
        for (String term : UiFactory.normalizeDigits(query).toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!term.isEmpty()) terms.add(term);
        }
        return terms;
    }

    /** True when the text holds every term. */
    public static boolean matchesAll(String text, List terms) {
        String body = UiFactory.normalizeDigits(text).toLowerCase(Locale.ROOT);
        for (Object term : terms) if (!body.contains((String) term)) return false;
        return true;
    }

    // The searchable fields of one entry, one per line; null fields are left out.
    public static String entrySearchFields(LedgerEntry entry, String account, String type, String categoryLabel,
            String category, String noteLabel, String note, String amount, String direction, String dateTime,
            String time, String month, String dateKey, List tags, String description) {
        StringBuilder sb = new StringBuilder();
        for (String field : new String[]{entry.bank, entry.account, account, type, categoryLabel, category, noteLabel,
                note, amount, direction, dateTime, time, month, dateKey, description, entry.content}) {
            if (field != null) UiFactory.appendLine(sb, field);
        }
        if (tags != null) for (Object tag : tags) UiFactory.appendLine(sb, String.valueOf(tag));
        return sb.toString();
    }

    // The searchable fields of one residual span, one per line.
    public static String buildSearchText(BalanceSnapshot snapshot, String bank, String amount, String type,
            String label, String date, String time, String month, String year, String note) {
        StringBuilder sb = new StringBuilder();
        for (String field : new String[]{snapshot.bank, snapshot.account, bank, amount, type, label, date, time, month, year, note}) {
            if (field != null) UiFactory.appendLine(sb, field);
        }
        return sb.toString();
    }

    /** The accounts of an export's filter key: its comma-separated keys. */
    public static ArrayList<String> parseAccounts(String filterKey) {
        ArrayList<String> accounts = new ArrayList<>();
        if (filterKey == null || filterKey.isEmpty()) return accounts;
        for (String key : filterKey.split(",")) if (!key.isEmpty()) accounts.add(key);
        return accounts;
    }

    /** Copies the staged CSV to the chosen document. */
    public static void writeExport(ContentResolver resolver, Uri destination, CsvStagingWriter staged) throws IOException {
        try (OutputStream out = resolver.openOutputStream(destination, "wt")) {
            if (out == null) throw new IOException("export destination not writable");
            staged.copyTo(out);
        }
    }
}
