/*
 * Handles a tap on a history row by opening a details dialog. When isDeposit is set, it builds a
 * two-line message from the entry's amount and timestamp, adds an edit button and shows an
 * AlertDialog whose positive and neutral buttons both go to HistoryRemoveListener, told apart by
 * kind. Otherwise it passes the entry's source, amount and recorded time to
 * ContextHelper.showNoteDialog, with callbacks built around the same activity and entry.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.math.BigInteger;

public final class HistoryRowClickListener implements View.OnClickListener {
    public final HistoryActivity activity;
    public final boolean isDeposit;
    public final LedgerEntry entry;

    public HistoryRowClickListener(HistoryActivity activity, boolean isDeposit, LedgerEntry entry) {
        super();
        this.activity = activity;
        this.isDeposit = isDeposit;
        this.entry = entry;
    }

    @Override
    public final void onClick(View v) {
        HistoryActivity activityRef = activity;
        boolean depositFlag = isDeposit;
        LedgerEntry entryRef = entry;
        if (depositFlag) {
            // When the activity's detailsGate refuses entry, the tap is ignored and no dialog is
            // built.
            if (!activityRef.tryEnter(activityRef.detailsGate)) {
                return;
            }
            long timestamp = entryRef.date;
            HistoryActivity activity = activityRef;
            // The label follows the sign of the amount, not isDeposit. For example, 500 reads as a
            // deposit, while -500 or 0 read as a withdrawal.
            boolean depositType = entryRef.amount > 0;
            BigInteger amount = BigInteger.valueOf(entryRef.amount);
            int typeRes = depositType ? R.string.history_deposit : R.string.history_withdrawal;
            // The first three date parts become a BalanceSnapshot in the activity's calendar
            // (useJalali), and formatDate renders it with the same calendar choice.
            int[] parts = HistoryActivity.dateParts(timestamp);
            boolean jalali = activityRef.useJalali;
            JalaliDate date = JalaliDate.ofDate(parts[0], parts[1], parts[2], jalali);
            boolean use24 = ContextHelper.use24Hour(activityRef);
            // The message has two lines: first the type label with the formatted amount and the
            // currency label, then the date and the time of the entry joined by a middle dot.
            String message = activityRef.getString(R.string.history_row_amount, activityRef.getString(typeRes), activityRef.formatMoney(amount, true) + " " + CurrencyPrefs.currencyLabel(activityRef)) + "\n" + DateRangeCalendar.formatDate(date, jalali, use24) + " · " + HistoryActivity.formatTime(entryRef.date, ContextHelper.use24Hour(activityRef));
            LinearLayout root = HistoryViews.createLayout(activity, LinearLayout.VERTICAL);
            root.setPadding(activity.dp(24), activity.dp(12), activity.dp(24), activity.dp(8));
            root.addView(activity.createLabel(message, 16, activity.textColor, null));
            View edit = ContextHelper.textButton(activity, activity.getString(R.string.cash_history_edit_action), false);
            root.addView(edit, activity.marginParams(0, 12, 0, 0));
            // The positive and neutral buttons share HistoryRemoveListener, with kind 0 and kind
            // 1; the OK button has no listener and only dismisses.
            AlertDialog create = new AlertDialog.Builder(activity)
                    .setTitle(R.string.cash_history_details)
                    .setView(root)
                    .setPositiveButton(R.string.cash_history_annotations, new HistoryRemoveListener(activity, entry, 0))
                    .setNegativeButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.cash_history_remove, new HistoryRemoveListener(activity, entry, 1))
                    .create();
            // The edit button's listener is attached after create() because it needs the built
            // dialog.
            edit.setOnClickListener(new HistoryClickListener(activity, create, entry));
            activity.showDialog(create);
            return;
        }
        HistoryTask onConfirm = new HistoryTask(activity, 1);
        HistoryFlagSupplier isCloud = new HistoryFlagSupplier(activity, 0);
        ActionRunnable2 onDelete = new ActionRunnable2(activity, entry, 3);
        // Non-deposit rows use the shared figure dialog. Its text is the source, the amount and
        // the recorded time on three lines, and its callbacks are HistoryTask kind 1, a
        // cloudMode supplier, TaskAdapter kind 9 and ActionRunnable2 kind 3.
        ContextHelper.showNoteDialog(activity, ContextHelper.formatSource(activity, this.entry.bank, this.entry.account) + "\n" + ContextHelper.formatAmount(activity, this.entry.amount) + "\n" + activity.getString(R.string.figure_recorded, ContextHelper.formatDateTime(activity, entry.date)), onConfirm, isCloud, new TaskAdapter(entry, 9), onDelete, activity.getString(R.string.figure_edit));
    }
}
