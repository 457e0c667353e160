/*
 * Loads and summarizes history on a background thread and posts the outcome to the activity's UI
 * thread. When fastPathAllowed is set, it first checks that the account, device and both
 * signatures still match the saved ones; if they do, it posts a plain refresh and returns without
 * loading. Otherwise, under a lock on CashLock.class, it takes a cached result or loads and caches
 * a new one, computes account totals and optional saved notes, and posts a HistoryLoadedTask.
 * Any throwable ends in one failure path that closes an unposted result, logs it and posts a
 * HistoryViewUpdater.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HistoryRenderTask implements Runnable {
    public final HistoryActivity activity;
    public final boolean fastPathAllowed;
    public final String savedAccount;
    public final String currentAccount;
    public final boolean forceRefresh;
    public final String savedDevice;
    public final Context context;
    public final String savedSignature;
    public final String currentSignature;
    public final int tabIndex;
    public final int pageIndex;
    public final LinkedHashSet filterTags;
    public final boolean includeDeleted;
    public final boolean includeArchived;
    public final String sortOrder;
    public final boolean descending;
    public final String searchText;
    public final Set selectedIds;
    public final boolean groupByDay;
    public final LinkedHashSet accounts;
    public final LinkedHashSet categories;
    public final ProgressReporter filter;
    public final String currency;
    public final ArrayList entries;
    public final ProgressBridge renderCallback;
    public final boolean showDetails;

    public HistoryRenderTask(HistoryActivity activity, boolean fastPathAllowed, String savedAccount, String currentAccount, boolean forceRefresh, String savedDevice, Context context, String savedSignature, String currentSignature, int tabIndex, int pageIndex, LinkedHashSet filterTags, boolean includeDeleted, boolean includeArchived, String sortOrder, boolean descending, String searchText, LinkedHashSet selectedIds, boolean groupByDay, LinkedHashSet accounts, LinkedHashSet categories, ProgressReporter filter, String currency, ArrayList entries, ProgressBridge renderCallback, boolean showDetails) {
        this.activity = activity;
        this.fastPathAllowed = fastPathAllowed;
        this.savedAccount = savedAccount;
        this.currentAccount = currentAccount;
        this.forceRefresh = forceRefresh;
        this.savedDevice = savedDevice;
        this.context = context;
        this.savedSignature = savedSignature;
        this.currentSignature = currentSignature;
        this.tabIndex = tabIndex;
        this.pageIndex = pageIndex;
        this.filterTags = filterTags;
        this.includeDeleted = includeDeleted;
        this.includeArchived = includeArchived;
        this.sortOrder = sortOrder;
        this.descending = descending;
        this.searchText = searchText;
        this.selectedIds = selectedIds;
        this.groupByDay = groupByDay;
        this.accounts = accounts;
        this.categories = categories;
        this.filter = filter;
        this.currency = currency;
        this.entries = entries;
        this.renderCallback = renderCallback;
        this.showDetails = showDetails;
    }


    @Override
    public final void run() {
        String currentSignature = this.currentSignature;
        HistoryResult loaded = null;
        HistoryResult toClose = null;
        // Assigned on every path that reaches the failure handling below; the success paths return
        // before it is read.
        Throwable failure;
        // Breaking out of outer skips the full load and goes straight to the failure handling.
        outer:
        {
            // Keeps the current rendering when account, device and signatures are unchanged.
            if (fastPathAllowed) {
                try {
                    toClose = null;
                    // The device check is skipped when forceRefresh is set; otherwise savedDevice
                    // must be non-null and equal the current device id. A null savedAccount throws
                    // here and is handled as a render failure.
                    if (savedAccount.equals(currentAccount)
                            && (forceRefresh || savedDevice != null
                            && savedDevice.equals(DeviceIds.deviceId(context)))) {
                        String currentKey = AccountKeys.cashToken(context);
                        boolean signatureMatches = false;
                        // Null-aware comparison: a null saved signature matches only a null
                        // current key.
                        if (savedSignature == null ? currentKey == null
                                : savedSignature.equals(currentKey)) {
                            String signature = UiFactory.readSignature(context);
                            // The signature read from context must equal currentSignature, with
                            // two nulls counting as a match. For example, read null and current
                            // "x" fails, and the code falls through to the full load.
                            if (signature == null) {
                                if (currentSignature == null) {
                                    signatureMatches = true;
                                }
                            } else {
                                signatureMatches = signature.equals(currentSignature);
                            }
                            if (signatureMatches) {
                                // Nothing was loaded on this path, so returning leaves no result
                                // to close.
                                activity.runOnUiThread(new HistoryRefreshTask(activity, tabIndex, pageIndex));
                                return;
                            }
                        }
                    }
                } catch (Throwable error) {
                    // An error in the fast-path checks skips the full load entirely instead of
                    // trying it.
                    failure = error;
                    break outer;
                }
            }
            try {
                // toClose tracks a result that must be closed if a later step fails. It is null
                // here, because loaded has not been assigned yet.
                toClose = loaded;
                FilterSpec spec = new FilterSpec(filterTags, includeDeleted, includeArchived, sortOrder, descending, searchText, selectedIds, groupByDay);
                Class<CashLock> lockClass = CashLock.class;
                Throwable syncError;
                loadBlock:
                {
                    HistoryResult history;
                    Map totals;
                    List zaminNotes;
                    syncDone:
                    {
                        // Holding the CashLock class lock makes the cache lookup, load and
                        // putCached one step for every thread entering this block, so two tasks
                        // cannot both miss and load at once.
                        synchronized (lockClass) {
                            syncTry:
                            {
                                try {
                                    history = HistoryWarmup.getCached(accounts, categories, filter, currency, entries, groupByDay, context);
                                } catch (Throwable error) {
                                    syncError = error;
                                    break syncTry;
                                }
                                LinkedHashSet accountSet;
                                // On a cache miss, the code loads with an empty selection set and
                                // the given filter spec. It takes totals from the loaded result
                                // and stores that result in the cache under the same key
                                // arguments.
                                if (history == null) {
                                    try {
                                        loaded = history;
                                        Set emptySelection = Collections.EMPTY_SET;
                                        // Progress during the load is reported through
                                        // renderCallback.
                                        loaded = HistoryLoader.loadHistory(context, new RenderRequest(groupByDay, accounts, categories, filter, currency, entries, emptySelection), renderCallback, spec, null);
                                        totals = loaded.accounts;
                                        history = loaded;
                                        HistoryWarmup.putCached(accounts, categories, filter, currency, entries, groupByDay, context, history);
                                        accountSet = accounts;
                                    } catch (Throwable error) {
                                        syncError = error;
                                        break syncTry;
                                    }
                                } else {
                                    accountSet = accounts;
                                    try {
                                        loaded = history;
                                        // On a cache hit, totals are recomputed by filtering the
                                        // cached result's category keys through the spec instead
                                        // of being read from the result.
                                        totals = HistoryActivity.filterAccountTotals(context, history, spec.filterItems(history.categories.keySet()));
                                    } catch (Throwable error) {
                                        syncError = error;
                                        break syncTry;
                                    }
                                }
                                // Notes are read only when no category filter is set and the
                                // account set is either empty or contains "Zamin". For example,
                                // categories {} with accounts {} or {"Zamin"} reads them, while
                                // accounts {"Cash"} or any category gives an empty list.
                                notesBlock:
                                {
                                    notesCheck:
                                    {
                                        notesEmpty:
                                        {
                                            boolean hasZamin;
                                            try {
                                                if (!categories.isEmpty()) {
                                                    break notesCheck;
                                                }
                                                if (accountSet.isEmpty()) {
                                                    break notesEmpty;
                                                }
                                                hasZamin = accountSet.contains("Zamin");
                                            } catch (Throwable error) {
                                                syncError = error;
                                                break syncTry;
                                            }
                                            if (!hasZamin) {
                                                break notesCheck;
                                            }
                                        }
                                        try {
                                            try {
                                                // A read failure is logged and degrades to an empty
                                                // notes list instead of failing the render.
                                                zaminNotes = UiFactory.readSavedZaminNotes(context);
                                                break notesBlock;
                                            } catch (Exception error) {
                                                loaded = history;
                                                Log.w("BalanceHistory", "saved Iran Zamin notes read failed", error);
                                                zaminNotes = Collections.EMPTY_LIST;
                                                break notesBlock;
                                            }
                                        } catch (Throwable error) {
                                            syncError = error;
                                            break syncTry;
                                        }
                                    }
                                    // Reached through notesCheck when notes are not wanted.
                                    try {
                                        zaminNotes = Collections.EMPTY_LIST;
                                    } catch (Throwable error) {
                                        syncError = error;
                                        break syncTry;
                                    }
                                }
                                try {
                                    // Leaves the synchronized block normally, so the lock is
                                    // released before summarizing and posting.
                                    break syncDone;
                                } catch (Throwable error) {
                                    syncError = error;
                                }
                            }
                            // Every break out of syncTry lands here. Whatever loaded holds so far
                            // becomes the result to close, and the saved error is rethrown at the
                            // end of loadBlock.
                            toClose = loaded;
                            break loadBlock;
                        }
                    }
                    // Assigned before summarize and task creation, so a throw there closes history
                    // in the failure path. Once the task is posted, the result is left open for
                    // it.
                    toClose = history;
                    Totals historyTotals = HistoryActivity.summarize(history, totals);
                    HistoryLoadedTask renderTask = new HistoryLoadedTask(activity, tabIndex, pageIndex, history, historyTotals, zaminNotes, filterTags, savedAccount, totals, sortOrder, descending, showDetails);
                    int tabCopy = tabIndex;
                    activity.runOnUiThread(renderTask);
                    return;
                }
                // Rethrown only to reach the catch below, which turns it into failure.
                throw syncError;
            } catch (Throwable error) {
                failure = error;
            }
        }
        // Close errors are attached to the original failure as suppressed exceptions rather than
        // replacing it.
        if (toClose != null) {
            try {
                toClose.close();
            } catch (Exception suppressed) {
                failure.addSuppressed(suppressed);
            }
        }
        Log.w("BalanceHistory", "render failed", failure);
        // The UI is told about the failure on its own thread, with the same tab, page and
        // fastPathAllowed values.
        activity.runOnUiThread(new HistoryViewUpdater(activity, tabIndex, pageIndex, fastPathAllowed));
    }
}
