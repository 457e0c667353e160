/*
 * Runs one of five deferred actions chosen by kind, each using its target object and an int value
 * from the constructor. Kinds 0 to 3 apply a result to a history entry dialog, a history reload, a
 * backup attempt or a progress message. Each of these first checks that its dialog or activity is
 * still live, so a late run does nothing. The default kind loads commitment totals under the
 * CashLock class monitor and always posts a ViewRefreshTask with whatever it got.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.List;

public final class DelayedRefresh implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * Argument order differs from field order: target first, then value, then kind.
     */
    public DelayedRefresh(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HistoryEntryDialog historyEntryDialog = (HistoryEntryDialog) this.target;
                // Zero means the save went through; any other value is a string resource for the
                // status line.
                int saveResult = this.value;
                AlertDialog alertDialog = historyEntryDialog.dialog;
                HistoryDialogController historyDialogController = historyEntryDialog.host;
                Runnable runnable = historyDialogController.onConfirm;
                if (historyEntryDialog.isActive()) {
                    if (saveResult == 0) {
                        runnable.run();
                        HistoryRow draft = historyEntryDialog.recoveryDraft;
                        if (draft != null) {
                            // The recovery draft is reopened only while the controller's session
                            // is still this dialog, so a newer session is never replaced; in that
                            // case the dialog is also not dismissed.
                            if (draft != null && historyDialogController.session == historyEntryDialog) {
                                historyDialogController.show(draft, null);
                            }
                        } else {
                            alertDialog.dismiss();
                        }
                    } else {
                        // A failure unlocks the dialog and clears its busy state before the
                        // message goes into statusText.
                        historyEntryDialog.locked = false;
                        historyEntryDialog.setBusy(false);
                        HistoryDialogController.setTextAndShow(historyEntryDialog.statusText, saveResult);
                        // An unconfirmed save freezes the whole form and the positive button, yet
                        // still runs onConfirm just as a success does.
                        if (saveResult == R.string.cash_history_save_unconfirmed) {
                            HistoryDialogController.setEnabledRecursive(historyEntryDialog.root, false);
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            runnable.run();
                        } else {
                            // Other failures restart the preview for the time left until
                            // previewDeadline, clamped at zero: with a deadline of 1500 and uptime
                            // 1200 it waits 300 ms, and at uptime 1700 it waits 0.
                            historyEntryDialog.schedulePreview(Math.max(0, historyEntryDialog.previewDeadline - SystemClock.uptimeMillis()));
                        }
                    }
                }
                return;
            case 1:
                BalanceObserver balanceObserver = (BalanceObserver) this.target;
                int generation = this.value;
                HistoryActivity historyActivity = (HistoryActivity) balanceObserver.activity;
                // The pending flag is cleared on every run, even when the reload below is skipped.
                historyActivity.reloadPending = false;
                // A value that no longer equals reloadGeneration belongs to a superseded request
                // and is dropped, as is any run after the observer stops or the activity goes
                // away.
                if (generation == historyActivity.reloadGeneration && historyActivity.observerActive && !historyActivity.isDestroyed()) {
                    if (!historyActivity.isFinishing()) {
                        historyActivity.reloadHistory(generation, historyActivity.getApplicationContext(), false);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) this.target;
                int failureMessage = this.value;
                if (!mainActivity.isFinishing()) {
                    if (!mainActivity.isDestroyed()) {
                        mainActivity.dismissProgress();
                        // Zero reports success; otherwise the value is a string resource shown on
                        // a second line under the generic failure text, in a long toast.
                        if (failureMessage != 0) {
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.backup_create_failed) + "\n" + mainActivity.getString(failureMessage), Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.backup_created), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    return;
                }
                return;
            case 3:
                LoadResult totalsAccumulator = (LoadResult) this.target;
                int messageRes = this.value;
                MainActivity activity = (MainActivity) totalsAccumulator.primary;
                if (!activity.isFinishing()) {
                    if (!activity.isDestroyed()) {
                        // The value is a string resource id; it reaches the message view only
                        // while a progress dialog exists.
                        String message = activity.getString(messageRes);
                        if (activity.progressDialog != null) {
                            TextView textView = activity.progressMessage;
                            if (textView != null) {
                                textView.setText(message);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                BalanceView balanceSummaryView = (BalanceView) this.target;
                int version = this.value;
                boolean loaded = false;
                LoadResult totals = null;
                boolean hasCommitments = false;
                try {
                    Context applicationContext = balanceSummaryView.activity.getApplicationContext();
                    List commitments;
                    // The version test, availability test, lock test and load run as one step
                    // under the CashLock.class monitor.
                    synchronized (CashLock.class) {
                        // Loading goes ahead only when version is still the current summaryVersion,
                        // CashLock reports it available, and either LockManager is unlocked or the
                        // lock_enabled preference is off.
                        if (version == balanceSummaryView.summaryVersion && CashLock.canReadSms(applicationContext) && (!LockManager.locked || !applicationContext.getSharedPreferences("balance_preferences", 0).getBoolean("lock_enabled", false))) {
                            loaded = true;
                            commitments = CashLock.loadCommitments(applicationContext);
                        } else {
                            commitments = null;
                        }
                    }
                    if (commitments != null) {
                        // Totals are computed outside the monitor, against the current wall-clock
                        // time, in the calendar UiFactory.useJalali selects.
                        totals = LoadResult.compute(commitments, UiFactory.useJalali(applicationContext) ? CalendarType.JALALI : CalendarType.GREGORIAN, System.currentTimeMillis());
                        hasCommitments = !commitments.isEmpty();
                    }
                } catch (Exception e) {
                    // A failure is only logged; the post below still runs with the values reached
                    // so far.
                    Log.w("Balance", "commitment summary unavailable", e);
                }
                // The unavailable flag is the negation of loaded, so a skipped load reports
                // unavailable with null totals, while an empty list reports loaded with
                // hasCommitments false.
                balanceSummaryView.post(new ViewRefreshTask(balanceSummaryView, !loaded, version, totals, hasCommitments));
                return;
        }
    }
}
