/*
 * The history screen: the transactions of the bank SMS (and the stored ones) as rows, newest first,
 * narrowed by the bank, account, direction and date-range filters and by the search terms. It holds
 * the screen's state (filters, request and generation counters, open dialogs, colours, views) for
 * the tasks and listeners of app.core that load, render and edit it, and gives them the small
 * view, format and match helpers they share.
 */
package com.solnorel.balance;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.ActionRunnable;
import app.core.ActionRunnable2;
import app.core.AmountFormatter;
import app.core.BalanceObserver;
import app.core.BalanceSnapshot;
import app.core.BankPatterns;
import app.core.CashLock;
import app.core.ChangeWatcher;
import app.core.ChipLayout;
import app.core.CipherKeys;
import app.core.CollapsiblePanel;
import app.core.ContextHelper;
import app.core.CsvExportTask;
import app.core.CsvStagingWriter;
import app.core.CurrencyPrefs;
import app.core.DateRangeCalendar;
import app.core.DayPageClickListener;
import app.core.DeferredAction;
import app.core.DialogClickListener2;
import app.core.DismissRemover;
import app.core.ExecutorIdleCheck;
import app.core.ExpandToggleListener;
import app.core.HistoryButtonListener;
import app.core.HistoryDay;
import app.core.HistoryDialogController;
import app.core.HistoryLoader;
import app.core.HistoryPage;
import app.core.HistoryPageLoader;
import app.core.HistoryReloadTask;
import app.core.HistoryRenderTask;
import app.core.HistoryResult;
import app.core.HistoryRowBuilder;
import app.core.HistoryRowClickListener;
import app.core.HistoryTask;
import app.core.HistoryWarmup;
import app.core.ItemGroup;
import app.core.JalaliDate;
import app.core.LedgerEntry;
import app.core.LoadResult;
import app.core.LoadingPlaceholderTask;
import app.core.LockManager;
import app.core.MetadataLookup;
import app.core.MonthSummary;
import app.core.NoteLoadTask;
import app.core.ProgressBridge;
import app.core.ProgressReporter;
import app.core.PullRefreshLayout;
import app.core.RecordInfo;
import app.core.Refreshable;
import app.core.RemoveItemListener;
import app.core.RenderRequest;
import app.core.ResidualNoteWriter;
import app.core.RunningTotals;
import app.core.ScrollRestorer;
import app.core.SelectionCheckListener;
import app.core.ShimmerDrawable;
import app.core.SmsOnboarding;
import app.core.Snapshot;
import app.core.SnapshotHolder;
import app.core.SnapshotPair;
import app.core.TaskAdapter;
import app.core.TimeRange;
import app.core.Totals;
import app.core.UiFactory;
import app.core.ViewUpdateRunnable;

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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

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
    // The tag filter's choice: "All tags" clears it under this name.
    public final LinkedHashSet<String> selection = selectedCodes;
    public final Set<String> expandedMonths = new HashSet<>();
    public final Set<Integer> expandedDays = new HashSet<>();
    public final LinkedHashMap<Integer, List> loadedDays = new LinkedHashMap<>();
    public String filterSelection;
    public String singleGroup;
    public int directionFilter;
    public int rangePreset;
    public String searchQuery = "";
    public ArrayList<String> tagChoices;
    public final LinkedHashMap<String, RecordInfo> residualNotes = new LinkedHashMap<>();

    // The entries the open days list, and the totals of the last load.
    public final ArrayList<LedgerEntry> shown = new ArrayList<>();
    public Totals historyTotals;
    public ScrollRestorer scrollRestorer;
    public final BalanceObserver smsObserver = new BalanceObserver(this, MAIN_HANDLER, 0);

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
    public boolean refreshOnSuccess = true;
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
    public Dialog progressDialog;
    public ProgressBar progressBar;
    public TextView progressLabel;
    public Dialog exportDialog;
    public LinearLayout exportDialogContent;
    public TextView exportDialogStatus;
    public final LinkedHashSet<AlertDialog> openDialogs = new LinkedHashSet<>();
    public final ArrayList<Drawable> shimmerDrawables = new ArrayList<>();
    public ValueAnimator shimmerAnimator;
    public Runnable clearClipTask;
    public Runnable clipboardClearTask;
    public SharedPreferences prefs;
    // When a details dialog last opened; taps within the gate's interval are ignored.
    public final AtomicLong detailsGate = new AtomicLong(Long.MIN_VALUE / 2);
    public int displayedPosition = -1;
    public int loadRequest;
    public final LinkedHashMap<String, HistoryPage> historyPages = new LinkedHashMap<>();
    // The custom date range (a ProgressReporter built from two dates, EMPTY for none).
    public ProgressReporter dateFilter = ProgressReporter.EMPTY;
    // The cash-entry dialogs; the same controller loads an entry's notes before it is edited.
    public HistoryDialogController historyDialogs, annotationLoader;
    // The bank and account choices the filter dialogs last read (primary: the account keys).
    public volatile LoadResult cachedTotals;
    public final Refreshable statusController = this::updateLoadingState;
    // The search posted by the last edit of the search field, still waiting out its delay.
    public ActionRunnable2 pendingSearch;
    // The lock panel over this screen and the pull-to-refresh list; null while the screen has none.
    public CollapsiblePanel appLock;
    public PullRefreshLayout pullRefresh;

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
        searchInput.addTextChangedListener(new ChangeWatcher(this, 3));
        // The filter and export chips: banks, accounts, custom range, deposits and withdrawals (a second tap shows all), CSV, tags.
        ChipLayout chips = new ChipLayout(this);
        String[] chipLabels = {getString(R.string.history_filter_banks_title), getString(R.string.history_filter_accounts_title),
                getString(R.string.history_filter_custom_range_title), getString(R.string.history_deposit), getString(R.string.history_withdrawal), "CSV", getString(R.string.history_filter_tags_title)};
        View.OnClickListener[] chipActions = {v -> new HistoryTask(this, 8).run(), v -> new HistoryTask(this, 12).run(),
                v -> new HistoryTask(this, 6).run(), v -> setDirectionFilter(directionFilter == 1 ? 0 : 1),
                v -> setDirectionFilter(directionFilter == -1 ? 0 : -1), new HistoryButtonListener(this, 2),
                new HistoryButtonListener(this, 5)};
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
        FrameLayout frame = new FrameLayout(this);
        frame.addView(root);
        appLock = new CollapsiblePanel(this);
        appLock.setUnlockListener(new TaskAdapter(this, 10));
        appLock.setCancelListener(appLock::reset);
        frame.addView(appLock);
        appLock.setVisibility(View.GONE);
        setContentView(frame);
        historyDialogs = annotationLoader = new HistoryDialogController(this, this::reloadHistory, () -> { }, new ExecutorIdleCheck());
        updateFilterSummary();
        // The transactions store is filled from the inbox first (DeferredAction); its completion loads the list.
        loading = loadPending = true;
        statusText.setText(R.string.history_stage_loading);
        pendingPlaceholder = new LoadingPlaceholderTask(this, currentRequest, currentRequest);
        MAIN_HANDLER.postDelayed((Runnable) pendingPlaceholder, 150L);
        new Thread(new DeferredAction(this, SmsOnboarding.instance,
                checkSelfPermission(android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED,
                getApplicationContext()), "BalanceHistory").start();
    }

    // The document chosen for a CSV export (HistoryButtonListener): the rows the filters and search let through go there.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 31) return;
        LockManager.clearPicker();
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        exporting = true;
        // The export's progress dialog: its bar follows the rows written (ExportProgressUpdater) until the export ends.
        int seq = ++exportSeq;
        progressToken = progressSerial = progressVersion = seq;
        progressLabel = exportDialogStatus = createLabel(getString(R.string.history_stage_loading), 14, textColor, null);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        exportDialogContent = UiFactory.verticalLayout(this);
        exportDialogContent.setPadding(dp(24), dp(20), dp(24), dp(8));
        exportDialogContent.addView(progressLabel);
        exportDialogContent.addView(progressBar, marginParams(0, 12, 0, 0));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(exportDialogContent).setCancelable(false).create();
        exportDialog = progressDialog = dialog;
        showDialog(dialog);
        new Thread(new CsvExportTask(this, getApplicationContext(), String.join(",", parseQueryTerms(searchQuery)), true,
                new LinkedHashSet<>(sourceFilter), new LinkedHashSet<>(accountFilter),
                filterWindow(), useJalali, new ArrayList<>(selectedCodes), new ProgressReporter(this, seq, seq, new long[1]),
                getContentResolver(),
                data.getData(), seq), "BalanceHistory").start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LockManager.attachForeground(this);
        if (LockManager.prefs(this).getBoolean("lock_enabled", false) && LockManager.locked) appLock.showLock();
        else appLock.hideLock();
        started = true;
        // New messages while the screen is up refresh the list.
        observerActive = true;
        getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver);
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
        observerActive = false;
        getContentResolver().unregisterContentObserver(smsObserver);
        // A refresh still waiting belongs to the stopped screen.
        ++refreshGeneration;
        ++reloadGeneration;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        uiActive = false;
        if (historyDialogs != null) historyDialogs.cancel();
        if (loadedSnapshot instanceof HistoryResult) ((HistoryResult) loadedSnapshot).close();
        for (AlertDialog dialog : new ArrayList<>(openDialogs)) dialog.dismiss();
        openDialogs.clear();
        super.onDestroy();
    }

    // --- loading and rendering ---

    /**
     * Loads the history again off the UI thread (HistoryRenderTask) for the current filters, search and
     * tags; skeleton cards stand in until the first result, and a result of an older request is dropped.
     * Every reload follows a change of the stores or the filters, so the warmed copies are dropped first.
     */
    public void reloadHistory() {
        final int request = ++currentRequest;
        final int generation = ++historyGeneration;
        currentPage = request;
        loadToken = request;
        loading = true;
        loadPending = true;
        needsReload = false;
        statusText.setText(R.string.history_stage_loading);
        HistoryWarmup.invalidate();
        tagChoices = null;
        LoadingPlaceholderTask placeholder = new LoadingPlaceholderTask(this, request, request);
        pendingPlaceholder = placeholder;
        MAIN_HANDLER.postDelayed(placeholder, 150L);
        // The open days' pages are read with the load, then the newest days up to eight.
        LinkedHashSet<String> openDays = new LinkedHashSet<>();
        for (int key : expandedDays) openDays.add(dayName(key));
        new Thread(new HistoryRenderTask(this, false, null, null, false, null, getApplicationContext(), null, null,
                request, generation, openDays, false, true, null, false, null, null, useJalali,
                new LinkedHashSet<>(sourceFilter), new LinkedHashSet<>(accountFilter), filterWindow(), searchQuery,
                new ArrayList<>(selectedCodes), new ProgressBridge(this, request, generation), false), "BalanceHistory").start();
    }

    /** The direction and date filter of a load: the custom range, else the range preset's first day. */
    public ProgressReporter filterWindow() {
        JalaliDate from = (JalaliDate) dateFilter.data;
        if (from == null && rangePreset > 0) {
            int[] parts = dateParts(rangeStart(rangePreset, System.currentTimeMillis()));
            from = JalaliDate.ofDate(parts[0], parts[1], parts[2], useJalali);
        }
        return new ProgressReporter(directionFilter, dateFilter == ProgressReporter.EMPTY ? rangePreset : 4, from, (JalaliDate) dateFilter.owner);
    }

    /** The stored name of a day (its JalaliDate key), as the load's pages are named. */
    public static String dayName(int key) {
        return new JalaliDate(key / 10000, key / 100 % 100, key % 100).format();
    }

    /** Starts a load when one is owed (the stores changed meanwhile) or forced; a closing dialog alone keeps the list and its note edits. */
    public void startLoad(int request, Context context, boolean force) {
        if (needsReload || force) reloadHistory();
    }

    /**
     * The inbox changed (BalanceObserver, DelayedRefresh): its transactions are stored again off the UI
     * thread, then HistoryReloadTask reloads the list unless the screen stopped meanwhile.
     */
    public void reloadHistory(int generation, Context context, boolean force) {
        refreshPending = false;
        if (generation != reloadGeneration && !force) return;
        final int request = refreshGeneration;
        new Thread(() -> {
            try {
                CashLock.saveHistory(context, CashLock.loadSmsHistory(context));
            } catch (RuntimeException e) {
                Log.w("BalanceHistory", "history refresh failed", e);
            }
            new HistoryReloadTask(this, request, 0).run();
        }, "BalanceHistory").start();
    }

    // After DeferredAction filled the transactions store from the inbox: the history again.
    public static void refresh(HistoryActivity activity, Context context) {
        if (!activity.isDestroyed()) activity.reloadHistory();
    }


    /** Loads through the preferences' settings: the history again unless a load is under way. */
    public void loadHistory(SharedPreferences preferences, Context context, boolean force) {
        if (force || !loading) reloadHistory();
    }

    /**
     * The loaded history (HistoryResult): its totals line, then a header per month, and in an open month
     * one per day; an open day lists its page's rows and the page buttons. shown keeps the listed entries.
     */
    public void render() {
        shown.clear();
        content.removeAllViews();
        HistoryResult history = (HistoryResult) loadedSnapshot;
        if (history == null) return;
        if (historyTotals != null) content.addView(createLabel(totalsText(historyTotals), 14, textColor, UiFactory.mediumTypeface(this)), marginParams(0, 0, 0, 8));
        ArrayList<RunningTotals> years = new ArrayList<>();
        for (Object node : history.items) {
            Snapshot snapshot = (Snapshot) node;
            RunningTotals year = new RunningTotals(snapshot.version);
            year.net = snapshot.source.numerator;
            year.total = snapshot.source.scale;
            years.add(year);
            for (Object item : snapshot.items) {
                ItemGroup group = (ItemGroup) item;
                MonthSummary month = new MonthSummary(group.index, group.size);
                month.net = group.header.numerator;
                for (Object value : group.items) {
                    SnapshotPair pair = (SnapshotPair) value;
                    HistoryDay day = new HistoryDay(pair.snapshot);
                    day.total = pair.source.numerator;
                    HistoryPage page = historyPages.get(pair.snapshot.format());
                    if (page != null) loadedDays.put(pair.snapshot.key(), page.entries);
                    month.entries.add(day);
                }
                year.items.add(month);
            }
        }
        // A year's header shows when the history spans more than one.
        for (RunningTotals year : years) {
            if (years.size() > 1) content.addView(createLabel(localize(Integer.toString(year.mode)) + "  " + amountText(year.net.longValue()),
                    16, textColor, UiFactory.mediumTypeface(this)), marginParams(0, 12, 0, 0));
            LinearLayout list = UiFactory.verticalLayout(this);
            content.addView(list);
            renderMonths(list, year.items);
        }
        statusText.setText("");
    }

    // The totals line: deposits, withdrawals, the balance of both and the number of entries.
    private String totalsText(Totals totals) {
        return getString(R.string.history_deposit) + " " + formatMoney(totals.income, true) + " \u00b7 "
                + getString(R.string.history_withdrawal) + " " + formatMoney(totals.expense.negate(), true) + " \u00b7 "
                + formatMoney(totals.balance, true) + " " + CurrencyPrefs.currencyLabel(this) + " \u00b7 " + localize(Long.toString(totals.count));
    }

    /** After a load: its day pages, and every month and day open when the expand_all_history setting is on. */
    public void onLoaded(HistoryResult history, Totals totals, Map pages) {
        historyTotals = totals;
        historyPages.clear();
        loadedDays.clear();
        historyPages.putAll(pages);
        pendingPage = history;
        boolean all = prefs.getBoolean("expand_all_history", false);
        for (Object year : history.items) for (Object item : ((Snapshot) year).items) {
            ItemGroup group = (ItemGroup) item;
            // The newest month opens with the days whose pages came with the load.
            if (all || expandedMonths.isEmpty()) expandedMonths.add(group.index + "/" + group.size);
            for (Object value : group.items) {
                JalaliDate date = ((SnapshotPair) value).snapshot;
                if (all || pages.containsKey(date.format()) && expandedMonths.contains(group.index + "/" + group.size)) expandedDays.add(date.key());
            }
        }
    }

    // One entry's row: bank and account, signed amount, date and time, and its note and tags.
    private View entryRow(LedgerEntry entry, RecordInfo info) {
        LinearLayout row = UiFactory.verticalLayout(this);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setBackground(roundedBackground(rowColor, 12));
        row.setOnClickListener(new HistoryRowClickListener(this, "Cash".equals(entry.bank), entry));
        boolean persian = UiFactory.isPersian(this);
        row.addView(createLabel(accountText(CashLock.accountKey(entry.bank, entry.account)), 14, textColor, null));
        String amount = formatEntryAmount(this, "toman".equals(CurrencyPrefs.readCurrency(this)), persian, entry);
        row.addView(createLabel(amount + " " + CurrencyPrefs.currencyLabel(this), 15,
                entry.amount > 0 ? 0xFF2E7D32 : 0xFFC62828, null));
        row.addView(createLabel(UiFactory.formatDateTime(this, entry.date), 12, mutedTextColor, null));
        if (info != null && info.title != null && !info.title.isEmpty()) row.addView(createLabel(info.title, 13, secondaryTextColor, null));
        if (info != null && !info.tags.isEmpty()) {
            StringBuilder tags = new StringBuilder();
            for (Object tag : info.tags) tags.append(tags.length() == 0 ? "#" : "  #").append(tag);
            row.addView(createLabel(tags.toString(), 12, accentColor, null));
        }
        return row;
    }

    // One residual span's row: its account, amount, end date and note; a tap opens its note.
    private View snapshotRow(BalanceSnapshot snapshot, RecordInfo info) {
        LinearLayout row = UiFactory.verticalLayout(this);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setBackground(roundedBackground(rowColor, 12));
        row.setOnClickListener(v -> new ActionRunnable2(this, snapshot, 4).run());
        row.addView(createLabel(getString(R.string.residual_label) + " · " + accountText(CashLock.accountKey(snapshot.bank, snapshot.account)),
                14, textColor, null));
        row.addView(createLabel(amountText(snapshot.amount), 15, secondaryTextColor, null));
        row.addView(createLabel(UiFactory.formatDateTime(this, snapshot.toDate), 12, mutedTextColor, null));
        if (info != null && info.title != null && !info.title.isEmpty()) row.addView(createLabel(info.title, 13, secondaryTextColor, null));
        return row;
    }

    // The first moment a range preset keeps: 0 all time, 1 the last week, 2 month, 3 year.
    public static long rangeStart(int preset, long now) {
        switch (preset) {
            case 1: return now - 7L * CashLock.DAY;
            case 2: return now - 30L * CashLock.DAY;
            case 3: return now - 365L * CashLock.DAY;
            default: return Long.MIN_VALUE;
        }
    }

    public void setRangePreset(int preset) {
        rangePreset = preset;
        updateFilterSummary();
        reloadHistory();
    }

    public void setDirectionFilter(int direction) {
        directionFilter = direction;
        updateFilterSummary();
        reloadHistory();
    }

    /** Renders a page for the current request and marks it shown. */
    public void render(int request, int position) {
        if (request != currentRequest) return;
        showPage(position);
    }

    public void showPage(int position) {
        displayedPosition = position;
        render();
        // A reload keeps the place in the list (ScrollRestorer), unless a new search or filter started it at the top.
        restoreScroll = savedScrollKey != null;
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        if (scrollRestorer != null) observer.removeOnPreDrawListener(scrollRestorer);
        scrollRestorer = new ScrollRestorer(this, selectedTab, historyGeneration);
        observer.addOnPreDrawListener(scrollRestorer);
    }

    /** Reads the page of a day next to anchor (newer or older; the first with none) of the open result off the UI thread; ShowHistoryPage keeps it. */
    public void openPage(int day, TimeRange anchor, boolean newer) {
        pageLoading = true;
        new Thread(new HistoryPageLoader(this, getApplicationContext(), (HistoryResult) pendingPage,
                dayName(day), anchor, newer, historyGeneration, ++pageRequest)).start();
    }
    public boolean isDisplayed(int position) { return displayedPosition == position; }
    public void onRendered(int request) { if (request == currentRequest) { loadPending = false; finishLoading(); stopLoading(); clearPlaceholders(); } }
    public void updateLoadingState() { statusText.setText(loading || loadPending ? getString(R.string.history_stage_loading) : ""); }
    public void resetViews() { shimmerDrawables.clear(); }

    /**
     * Accepts an entry of an export when it fits the filters, the range, the chosen tags (pending)
     * and the search terms, which match its notes and tags as the list's load does (HistoryRowBuilder).
     */
    public boolean collectEntry(Context context, LedgerEntry entry, LinkedHashSet sources, LinkedHashSet accounts,
            ProgressReporter range, boolean jalali, ArrayList pending, ArrayList terms, CipherKeys keys) {
        if (!matchesFilters(entry, sources, accounts)) return false;
        int direction = range.index;
        if ((direction == 1 && entry.amount <= 0) || (direction == -1 && entry.amount >= 0)) return false;
        int[] parts = dateParts(entry.date);
        JalaliDate date = JalaliDate.ofDate(parts[0], parts[1], parts[2], jalali);
        if (range.data != null && date.compareTo((JalaliDate) range.data) < 0) return false;
        if (range.owner instanceof JalaliDate && date.compareTo((JalaliDate) range.owner) > 0) return false;
        String key = CashLock.entryKey(entry);
        ArrayList<String> tags = keys.notes.tags(key);
        for (Object tag : pending) if (!hasTag(tags, String.valueOf(tag))) return false;
        if (terms.isEmpty()) return true;
        boolean persian = UiFactory.isPersian(context);
        HistoryRowBuilder rows = new HistoryRowBuilder(context, new RenderRequest(jalali, sources, accounts,
                range, String.join(" ", terms), pending, Collections.emptySet()), keys.notes);
        String category = keys.notes.note(key, 2), note = keys.notes.note(key, 3);
        return matchesAll(entrySearchFields(entry, AmountFormatter.accountName(context, entry.account), keys.notes.note(key, 1),
                category, BankPatterns.reasonFor(context, category), note, BankPatterns.channelFor(context, note),
                formatEntryAmount(context, "toman".equals(CurrencyPrefs.readCurrency(context)), persian, entry),
                entry.amount > 0 ? rows.depositLabel : entry.amount < 0 ? rows.withdrawalLabel : null, rows.formatDateTime(date),
                formatTime(entry.date, persian), JalaliDate.monthName(date.month, jalali, persian), rows.formatDateKey(date), tags,
                keys.notes.note(key, 5)), terms);
    }

    /**
     * The note editor of one entry: a loading dialog while ViewUpdateRunnable reads its note, tags and the
     * tag suggestions (a new noteRequestId for each load), then EditNoteDialog in its place. Its save
     * holds while the list is still the one of this load (selectedIndex the load's token).
     */
    public void showEntry(LedgerEntry entry) {
        selectedIndex = loadToken;
        AtomicBoolean active = new AtomicBoolean(true);
        AlertDialog loadingDialog = new AlertDialog.Builder(this).setMessage(R.string.history_stage_loading)
                .setNegativeButton(R.string.lock_cancel, new DialogClickListener2(active, 0)).create();
        showDialog(loadingDialog);
        loadingDialog.setOnDismissListener(new DismissRemover(this, loadingDialog));
        new Thread(new ViewUpdateRunnable(this, active, ++noteRequestId, getApplicationContext(), entry, loadingDialog, 3),
                "BalanceHistory").start();
    }

    /** The note of one residual span: a loading dialog while NoteLoadTask reads it, then NoteDialogTask's editor. */
    public void showSnapshot(BalanceSnapshot snapshot) {
        AtomicBoolean active = new AtomicBoolean(true);
        AlertDialog loadingDialog = new AlertDialog.Builder(this).setMessage(R.string.history_stage_loading)
                .setNegativeButton(R.string.lock_cancel, new DialogClickListener2(active, 1)).create();
        showDialog(loadingDialog);
        loadingDialog.setOnDismissListener(new DismissRemover(this, loadingDialog));
        activeSelectionStart = ++noteDialogId;
        activeSelectionEnd = ++noteGeneration;
        new Thread(new NoteLoadTask(this, active, noteGeneration, getApplicationContext(), CashLock.snapshotKey(snapshot),
                noteDialogId, loadingDialog, snapshot), "BalanceHistory").start();
    }

    /** The items of an editable list (a note's tags), each with a remove button; summary (the clear button) shows while there are any. */
    public void renderList(LinearLayout container, List items, TextView summary) {
        container.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            TextView item = createLabel(String.valueOf(items.get(i)) + "  \u00d7", 14, textColor, null);
            item.setPadding(dp(8), dp(6), dp(8), dp(6));
            item.setOnClickListener(new RemoveItemListener(this, i, items, container, summary));
            container.addView(item);
        }
        if (summary != null) summary.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }


    /** One check box per known tag (SelectionCheckListener keeps selected); a change lets the dialog apply. */
    public void showTagChoices(LinearLayout layout, ArrayList tags, LinkedHashSet selected, AlertDialog dialog) {
        layout.removeAllViews();
        for (Object tag : tags) {
            CheckBox box = new CheckBox(this);
            box.setText(String.valueOf(tag));
            box.setTextColor(textColor);
            box.setChecked(selected.contains(tag));
            SelectionCheckListener listener = new SelectionCheckListener(selected, tag, 0);
            box.setOnCheckedChangeListener((view, checked) -> {
                listener.onCheckedChanged(view, checked);
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            });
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
            CheckBox box = new CheckBox(this);
            box.setText(accountText(key));
            box.setTextColor(textColor);
            box.setChecked(chosen.contains(key));
            box.setOnCheckedChangeListener((view, checked) -> { if (checked) chosen.add(key); else chosen.remove(key); });
            wrap.addView(box);
        }
    }

    /** The bank and account choices: the saved balances' account keys (none when they could not be read). */
    public LoadResult totalsFor(List choices) {
        return new LoadResult(choices == null ? new ArrayList<>() : new ArrayList<>(choices), null);
    }

    /** One check box per bank of the choices' account keys; the checked ones end up in chosen, each bank's name in labels. */
    public void fillBankOptions(LoadResult choices, LinkedHashSet<String> chosen, LinkedHashMap<String, String> labels, LinearLayout wrap) {
        wrap.removeAllViews();
        chosen.addAll(sourceFilter);
        for (Object key : (List) choices.primary) {
            String bank = String.valueOf(key).split("\\|", 2)[0];
            labels.put(bank, BankPatterns.displayName(this, bank));
        }
        for (String bank : labels.keySet()) {
            CheckBox box = new CheckBox(this);
            box.setText(labels.get(bank));
            box.setTextColor(textColor);
            box.setChecked(chosen.contains(bank));
            box.setOnCheckedChangeListener((view, checked) -> { if (checked) chosen.add(bank); else chosen.remove(bank); });
            wrap.addView(box);
        }
    }

    /** Month rows: a header per MonthSummary that opens or closes it; an open month lists its days. */
    public void renderMonths(LinearLayout container, List months) {
        container.removeAllViews();
        for (Object item : months) forget(((MonthSummary) item).entries);
        for (Object item : months) {
            MonthSummary month = (MonthSummary) item;
            boolean open = expandedMonths.contains(month.monthKey());
            TextView header = createLabel(JalaliDate.monthName(month.month, useJalali, rtlLayout) + " " + localize(Integer.toString(month.year))
                    + "  " + amountText(month.net.longValue()), 15, textColor, null);
            header.setOnClickListener(new ExpandToggleListener(this, open, month, container, months, 0));
            container.addView(header, marginParams(0, 8, 0, 4));
            if (!open) continue;
            LinearLayout days = UiFactory.verticalLayout(this);
            container.addView(days);
            renderDays(days, month.entries);
        }
    }

    /**
     * Day rows: a header per day (HistoryDay) that opens or closes it; an open day lists the rows of
     * its page, with buttons to the newer and older pages of a long day. An open day without its page
     * reads it (one at a time).
     */
    public void renderDays(LinearLayout container, List days) {
        container.removeAllViews();
        forget(days);
        for (Object item : days) {
            HistoryDay day = (HistoryDay) item;
            int key = day.store.key();
            boolean open = expandedDays.contains(key);
            TextView header = createLabel(DateRangeCalendar.formatDate(day.store, useJalali, rtlLayout)
                    + "  " + amountText(day.total.longValue()), 14, secondaryTextColor, null);
            header.setOnClickListener(new ExpandToggleListener(this, open, day, container, days, 1));
            container.addView(header, marginParams(0, 6, 0, 4));
            HistoryPage page = historyPages.get(dayName(key));
            if (!open) continue;
            if (page == null) {
                if (!pageLoading) openPage(key, null, false);
                continue;
            }
            if (page.hasPrevious) container.addView(pageButton(R.string.history_page_newer, new DayPageClickListener(this, day, page, 0)));
            for (Object value : page.entries) {
                SnapshotHolder row = (SnapshotHolder) value;
                if (row.entry == null) { container.addView(snapshotRow(row.state, (RecordInfo) page.totals.get(CashLock.snapshotKey(row.state))), marginParams(0, 0, 0, 8)); continue; }
                shown.add(row.entry);
                container.addView(entryRow(row.entry, (RecordInfo) page.totals.get(CashLock.entryKey(row.entry))), marginParams(0, 0, 0, 8));
            }
            if (page.hasMore) container.addView(pageButton(R.string.history_page_older, new DayPageClickListener(this, day, page, 1)));
        }
    }

    // The days' entries leave shown before they are drawn again.
    private void forget(List days) {
        for (Object item : days) for (Object row : loadedDays.getOrDefault(((HistoryDay) item).store.key(), Collections.emptyList())) {
            shown.remove(((SnapshotHolder) row).entry);
        }
    }

    private TextView pageButton(int label, View.OnClickListener action) {
        TextView button = createLabel(getString(label), 13, accentColor, null);
        button.setPadding(dp(10), dp(6), dp(10), dp(6));
        button.setOnClickListener(action);
        return button;
    }

    /** Opens one day (its JalaliDate key), reading its page first unless it is there and force is not set; then runs then, or shows the list again. */
    public void loadDay(int key, Runnable then, boolean force) {
        expandedDays.add(key);
        if (force || !historyPages.containsKey(dayName(key))) openPage(key, null, false);
        if (then != null) then.run(); else render();
    }

    /** The day pages of the chosen dates, read again from a cached result's cursor, as a fresh load keeps them. */
    public static LinkedHashMap filterAccountTotals(Context context, HistoryResult history, LinkedHashSet dates) {
        LinkedHashMap pages = new LinkedHashMap();
        try (MetadataLookup dao = MetadataLookup.open(context)) {
            // 128 rows a day, as RenderRequest.queryOptions reads ahead; sorted is the load's calendar flag.
            for (Object date : dates) pages.put(date, HistoryLoader.buildHistoryResult(dao, history.cursor.read((String) date, 128), history.sorted));
        }
        return pages;
    }

    /** The header figures of a load: its income, expense, balance and entry count, and the dates of its day pages. */
    public static Totals summarize(HistoryResult history, Map pages) {
        Totals totals = new Totals();
        // The open period holds the deposits as its denominator and the withdrawals as its offset.
        totals.income = history.openPeriod.denominator;
        totals.expense = history.openPeriod.offset;
        totals.balance = history.openBalance;
        // The transfers count in the open period's scale, the residual spans in count.
        totals.count = history.transferCount + history.count;
        totals.labels.addAll(pages.keySet());
        return totals;
    }

    /**
     * Saves the typed note of a residual span (ResidualNoteWriter) while its dialog shows (showing) and no
     * save runs (running); SaveDialogTask closes the dialog once it is saved.
     */
    public void submitDialog(AlertDialog dialog, EditText input, BalanceSnapshot snapshot, String text,
            AtomicBoolean showing, AtomicBoolean running) {
        if (!showing.get() || !running.compareAndSet(false, true)) return;
        noteDialogShown = true;
        setTreeEnabled(input, false);
        new Thread(new ResidualNoteWriter(this, showing, noteRequestId, getApplicationContext(), snapshot,
                text == null ? "" : text, running, noteDialogId, dialog, input), "BalanceHistory").start();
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

    /** An account key ("bank|account") as the rows show it (UiFactory.formatSource). */
    public String accountText(String key) {
        String[] parts = key.split("\\|", 2);
        return UiFactory.formatSource(this, parts[0], parts.length < 2 ? null : parts[1]);
    }

    public void updateFilterSummary() {
        if (filterSummary == null) return;
        StringBuilder sb = new StringBuilder();
        for (String bank : sourceFilter) UiFactory.appendLine(sb, BankPatterns.displayName(this, bank));
        for (String account : accountFilter) UiFactory.appendLine(sb, accountText(account));
        if (directionFilter != 0) UiFactory.appendLine(sb, getString(directionFilter > 0 ? R.string.history_deposit : R.string.history_withdrawal));
        filterSummary.setText(sb.toString());
        filterSummary.setVisibility(sb.length() == 0 ? View.GONE : View.VISIBLE);
    }


    /** A cash entry's notes: the annotation loader reads them and shows the entry with its note and tags. */
    public void removeEntry(LedgerEntry entry) {
        if (annotationLoader.isShowing() || !annotationLoader.canShowDialog()) return;
        annotationLoader.dismissed = true;
        new Thread(new ActionRunnable(annotationLoader, getApplicationContext(), entry, ++annotationLoader.generation, 0),
                "cash-load-annotations").start();
    }

    /** Lets one tap through per 600 ms: a double tap opens one dialog. */
    public boolean tryEnter(AtomicLong gate) {
        long now = SystemClock.uptimeMillis();
        long last = gate.get();
        return now - last >= 600L && gate.compareAndSet(last, now);
    }

    // A note load stays current until a newer one starts; a removal until a newer save; a reload makes neither stale.
    public boolean isCurrentRequest(int request) { return request == noteRequestId; }
    public boolean isCurrentGeneration(int generation) { return generation == saveGeneration; }
    public boolean isStale(int generation) { return generation != historyGeneration; }
    public boolean isReady() { return !loading; }
    public boolean isRtl() { return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL; }

    public void finishLoading() { loading = false; loadPending = false; }
    public void stopLoading() { if (shimmerAnimator != null) shimmerAnimator.cancel(); shimmerAnimator = null; }
    public void clearPlaceholders() {
        pendingPlaceholder = null;
        if (stageText != null) content.removeView(stageText);
        stageText = null;
    }

    public void onNoteSaved() { ++noteGeneration; reloadHistory(); }
    public void onScrollInteraction() { restoreScroll = false; }
    public void clearScrollRestore() { restoreScroll = false; savedScrollKey = null; }
    public String scrollStateKey() { return selectedTab + "|" + searchQuery + "|" + sourceFilter + "|" + accountFilter; }
    // Keeps the place in the list, except while a restore waits.
    public void syncScrollState() { if (!restoreScroll) { savedScrollKey = scrollStateKey(); savedScrollY = scrollView.getScrollY(); } }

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
        ShimmerDrawable shape = new ShimmerDrawable(rowColor, surfaceColor);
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
