/*
 * Runs one of ten small jobs behind a single Runnable, picked by kind. Each job casts first and
 * second to the types it expects: a wrong order or type for a kind fails with ClassCastException
 * when run is called. Kinds 2 and 8 do their store work in run and pass UI work to runOnUiThread.
 * Kind 2 and the default kind hold the CashLock class monitor around their stored-state reads and
 * writes, so they do not interleave with other code that locks on it. The remaining kinds fill the
 * commitment due-date editor, pass items to the history screen, apply a search, release a cached
 * history entry or report a failed dashboard load.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.time.ZoneId;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ActionRunnable2 implements Runnable {
    // Each kind runs a different task; first and second hold its arguments.
    public final Object first;
    public final Object second;
    public final int kind;

    /**
     * Stores activity as first and context as second. The other constructor takes second before
     * first, so callers must follow the order that their kind casts.
     */
    public ActionRunnable2(Activity activity, Context context, int kind) {
        this.kind = kind;
        first = activity;
        second = context;
    }

    @Override
    public final void run() {
        // Only kind 2 sets this. It is read after the lock is released to decide whether reminders
        // need repair.
        boolean saved = false;
        switch (this.kind) {
            // Widgets are rebuilt only when BalanceWidgetProvider says they are out of date. A
            // failure is logged and not thrown.
            case 0: {
                Context context = (Context) this.second;
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.first;
                try {
                    if (!BalanceWidgetProvider.isUpToDate(context)) {
                        if (CashLock.loadWidgetState(context).isSuccess()) BalanceWidgetProvider.updateWidgets(context, true);
                    }
                } catch (Exception e) {
                    Log.w("BalanceWidget", "widget scan failed", e);
                } finally {
                    // Set in finally, so the flag becomes true whether the scan was skipped,
                    // succeeded or threw.
                    atomicBoolean.set(true);
                }
                return;
            }
            case 1: {
                CommitmentDialog commitmentDialog = (CommitmentDialog) this.second;
                CalendarConverter calendarConverter = (CalendarConverter) this.first;
                // Nothing is rebuilt once the dialog is no longer active, so a late result cannot
                // refill it.
                if (commitmentDialog.isActive()) {
                    EditText editText = commitmentDialog.input;
                    // Kind 2 later compares this stored record with fresh data and refuses to save
                    // if either has changed.
                    commitmentDialog.loadedAccount = calendarConverter;
                    ViewGroup linearLayout = commitmentDialog.layout;
                    // The layout is cleared first so that the title, date, direction text, hint,
                    // input and loading view can be re-added in a fixed order without duplicates.
                    linearLayout.removeAllViews();
                    CommitmentsActivity commitmentsActivity = commitmentDialog.activity;
                    TextView title = commitmentsActivity.createText(calendarConverter.title, 16.0f, commitmentsActivity.textPrimary, UiFactory.mediumTypeface(commitmentsActivity));
                    commitmentsActivity.applyTitleStyle(title);
                    linearLayout.addView(title);
                    long dueDate = commitmentDialog.dueDate;
                    CalendarType calendarType = commitmentsActivity.useJalali ? CalendarType.JALALI : CalendarType.GREGORIAN;
                    ResultCallback schedule = calendarConverter.schedule;
                    // The date is shown in the schedule's zone when the record has a schedule, and
                    // in the system default zone otherwise.
                    linearLayout.addView(commitmentsActivity.createText(commitmentsActivity.formatDate(dueDate, calendarType, schedule == null ? ZoneId.systemDefault() : schedule.zone), 14.0f, commitmentsActivity.textSecondary, null),
                            commitmentsActivity.marginParams(0, 4, 0, 8));
                    // The recurring flag picks between the payment wording and the receipt
                    // wording.
                    linearLayout.addView(commitmentsActivity.createText(commitmentsActivity.getString(commitmentDialog.recurring ? R.string.commitments_edit_due_payment
                            : R.string.commitments_edit_due_receipt), 14.0f, commitmentsActivity.textSecondary, null));
                    View hint = commitmentsActivity.createText(commitmentsActivity.getString(R.string.commitments_amount_hint, CurrencyPrefs.currencyLabel(commitmentsActivity)), 13.0f, commitmentsActivity.textSecondary, UiFactory.mediumTypeface(commitmentsActivity));
                    // Links the hint to the input field for accessibility services.
                    hint.setLabelFor(editText.getId());
                    linearLayout.addView(hint, commitmentsActivity.marginParams(0, 12, 0, 0));
                    // The input is prefilled with the amount that amountFor gives for this due
                    // date.
                    editText.setText(AmountFormatter.format(commitmentsActivity, Math.abs(calendarConverter.amountFor(dueDate))));
                    editText.setSelectAllOnFocus(true);
                    editText.setVisibility(View.VISIBLE);
                    linearLayout.addView(editText);
                    // The loading view goes last. setSaving(false) then resets the saving state
                    // before the field takes focus.
                    linearLayout.addView(commitmentDialog.loadingView);
                    commitmentDialog.setSaving(false);
                    editText.requestFocus();
                    // Button -1 is AlertDialog's positive button. Its listener is replaced so that
                    // the click goes to CommitmentClickListener kind 0.
                    commitmentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CommitmentClickListener(commitmentDialog, 0));
                    // The neutral button (-3) is shown and wired only when an override already
                    // exists for this due date.
                    if (calendarConverter.overrideFor(dueDate) != null) {
                        commitmentDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                        commitmentDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new CommitmentClickListener(commitmentDialog, 1));
                    }
                    // The watcher is added after setText, so prefilling the field does not trigger
                    // it.
                    editText.addTextChangedListener(new ChangeWatcher(commitmentDialog, 2));
                }
                return;
            }
            case 2: {
                CommitmentDialog commitmentDialog = (CommitmentDialog) this.second;
                Long amount = (Long) this.first;
                try {
                    // canSave, the stale-data check and the write all happen under one monitor, so
                    // another writer using CashLock cannot slip in between them.
                    synchronized (CashLock.class) {
                        // If saving is not allowed, DueEditTask kind 1 is posted and run returns
                        // without reloading.
                        if (!commitmentDialog.canSave()) {
                            commitmentDialog.activity.runOnUiThread(new DueEditTask(commitmentDialog, 1));
                            return;
                        }
                        CalendarConverter storedAccount = commitmentDialog.findAccount();
                        // The write happens only if the stored record still has the same base
                        // amount and the same override for this date as when the dialog loaded.
                        // For example, if the base moved from 500 to 600 meanwhile, nothing is
                        // written and saved stays false.
                        if (storedAccount != null
                                && storedAccount.amount == commitmentDialog.loadedAccount.amount
                                && Objects.equals(storedAccount.overrideFor(commitmentDialog.dueDate), commitmentDialog.loadedAccount.overrideFor(commitmentDialog.dueDate))
                                && commitmentDialog.canSave()) {
                            Context context = commitmentDialog.context;
                            String key = commitmentDialog.key;
                            long dueDate = commitmentDialog.dueDate;
                            boolean recurring = commitmentDialog.recurring;
                            // The key and due date are checked before DefinitionUpdate is built.
                            // An exception here ends in the catch below.
                            EditorRegistry.checkKey(key);
                            EditorRegistry.checkDueDate(dueDate);
                            // The Boolean result of apply decides whether the save counts.
                            if ((Boolean) EditorRegistry.apply(context, new DefinitionUpdate(key, dueDate, recurring, amount))) {
                                saved = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure posts DueEditTask kind 3 and skips both the reminder repair and
                    // the reload.
                    commitmentDialog.activity.runOnUiThread(new DueEditTask(commitmentDialog, 3));
                    return;
                }
                // Reminder repair runs outside the lock and only when something was written.
                // reload is always told whether the save took effect.
                if (saved) {
                    CommitmentReminderJobs.requestFullRefresh(commitmentDialog.context);
                }
                commitmentDialog.reload(saved);
                return;
            }
            // Kinds 3 and 4 hand a ledger entry or a balance snapshot to the history screen.
            case 3: {
                HistoryActivity historyActivity = (HistoryActivity) this.second;
                LedgerEntry ledgerEntry = (LedgerEntry) this.first;
                historyActivity.showEntry(ledgerEntry);
                return;
            }
            case 4: {
                HistoryActivity historyActivity = (HistoryActivity) this.second;
                BalanceSnapshot balanceSnapshot = (BalanceSnapshot) this.first;
                historyActivity.showSnapshot(balanceSnapshot);
                return;
            }
            // For kind 5, first is the activity and second is the context, the reverse of kinds 3
            // and 4.
            case 5:
                HistoryActivity.refresh((HistoryActivity) this.first, (Context) this.second);
                return;
            case 6: {
                ChangeWatcher watcher = (ChangeWatcher) this.second;
                String query = (String) this.first;
                HistoryActivity historyActivity = (HistoryActivity) watcher.target;
                // Clears the pending search before storing the new query, then applies the search
                // and reloads the list in that order.
                historyActivity.pendingSearch = null;
                historyActivity.searchQuery = query;
                historyActivity.applySearch();
                historyActivity.reloadHistory();
                return;
            }
            case 7: {
                QueryKey entryKey = (QueryKey) this.second;
                CachedEntry cachedEntry = (CachedEntry) this.first;
                boolean remove;
                synchronized (HistoryWarmup.cacheLock) {
                    // The two-argument remove succeeds only while the key still maps to this exact
                    // entry, so a newer entry under the same key is kept.
                    remove = HistoryWarmup.openEntries.remove(entryKey, cachedEntry);
                }
                if (remove) {
                    // Release runs outside cacheLock and only for an entry this task actually
                    // removed, so it is never released twice from here.
                    HistoryWarmup.release(cachedEntry.resource);
                }
                return;
            }
            // Loads the balance and posts BalanceUiTask kind 0 with it.
            case 8: {
                MainActivity mainActivity = (MainActivity) this.first;
                Context context = (Context) this.second;
                try {
                    AccountBalance balance = AccountKeys.loadAccount(context);
                    mainActivity.runOnUiThread(new BalanceUiTask(mainActivity, balance, 0));
                } catch (RuntimeException e) {
                    Log.w("Balance", "cash balance unavailable");
                    // On a RuntimeException the error is logged without detail and MainUiTask kind
                    // 2 is posted instead.
                    mainActivity.runOnUiThread(new MainUiTask(mainActivity, 2));
                }
                return;
            }
            case 9: {
                MainActivity mainActivity = (MainActivity) this.second;
                AlertDialog dialog = (AlertDialog) this.first;
                // The toast appears only if this dialog is still the current loading dialog, so a
                // dialog that has been replaced produces no message.
                if (mainActivity.currentDialog == dialog && mainActivity.canInteract()) {
                    mainActivity.showToast(R.string.cash_dashboard_load_failed);
                }
                return;
            }
            default: {
                Context context = (Context) this.second;
                long count = (Long) this.first;
                // A negative count is rejected before the lock is taken, so nothing is written.
                if (count < 0L) {
                    throw new IllegalArgumentException("invalid cash count");
                }
                synchronized (CashLock.class) {
                    SharedPreferences preferences = ContextHelper.prefs(context);
                    TimeBudget state = AccountKeys.load(preferences);
                    long currentTimeMillis = System.currentTimeMillis();
                    // The stored time is the latest of now, the previous updatedAt and every entry
                    // timestamp, so it never moves backwards. For example, now 1000, updatedAt
                    // 1500 and an entry at 1200 give 1500.
                    long max = Math.max(currentTimeMillis, state.span);
                    for (LedgerEntry entry : (List<LedgerEntry>) state.entries) {
                        max = Math.max(max, entry.date);
                    }
                    // The existing entries are written back unchanged. Only the count and the two
                    // times are new.
                    AccountKeys.save(preferences, new TimeBudget(count, max, currentTimeMillis, state.entries));
                }
                // Listeners are notified after the monitor is released.
                CashLock.notifyCashChanged();
                return;
            }
        }
    }

    /**
     * Takes second before first, the reverse of the three-argument Activity and Context
     * constructor.
     */
    public ActionRunnable2(Object second, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }
}
