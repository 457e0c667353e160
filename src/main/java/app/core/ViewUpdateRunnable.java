/*
 * Runs one of four UI steps chosen by kind for the commitments or history screen, taking its
 * inputs from the loosely typed state, value and extra fields. Single-element arrays act as
 * mutable holders shared with the caller, so a flag or selection written here is seen by later
 * runs and other callbacks. Kind 0 toggles a lazily built list of older paid groups, and kinds 1
 * and 2 apply a selection. The default kind loads note data for a ledger entry and hands it to an
 * EditNoteDialog on the UI thread.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ViewUpdateRunnable implements Runnable {
    public final int kind;
    public final Activity activity;
    public final Serializable state;
    public final int value;
    public final Object extra1;
    public final Object extra2;
    public final Object extra3;

    /**
     * General constructor, with kind last; kind 1 and the default kind are built only through it,
     * while kinds 0 and 2 also have their own constructors.
     */
    public ViewUpdateRunnable(Activity activity, Serializable state, int value, Object extra1, Object extra2, Object extra3, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.state = state;
        this.value = value;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
    }

    /**
     * extra3 holds the TextView array and extra2 the panel, matching the casts in run for kind 2.
     */
    public ViewUpdateRunnable(CommitmentsActivity activity, int[] state, int value, int[] extra1, TextView[] extra3, LinearLayout extra2) {
        this.kind = 2;
        this.activity = activity;
        this.state = state;
        this.value = value;
        this.extra1 = extra1;
        this.extra3 = extra3;
        this.extra2 = extra2;
    }

    public ViewUpdateRunnable(CommitmentsActivity activity, boolean[] state, Totals extra1, LinearLayout extra2, TextView extra3, int value) {
        this.kind = 0;
        this.activity = activity;
        this.state = state;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.value = value;
    }

    @Override
    public final void run() {
        int visibility;
        switch (this.kind) {
            case 0:
                CommitmentsActivity commitmentsActivity = (CommitmentsActivity) this.activity;
                boolean[] built = (boolean[]) this.state;
                Totals older = (Totals) this.extra1;
                LinearLayout panel = (LinearLayout) this.extra2;
                TextView toggle = (TextView) this.extra3;
                int olderCount = this.value;
                // The older rows are built once, on first expansion
                if (commitmentsActivity.showOlderPaid && !built[0]) {
                    for (Object next : older.labels) {
                        BalanceState group = (BalanceState) next;
                        LinearLayout groupLayout = new LinearLayout(commitmentsActivity);
                        groupLayout.setOrientation(LinearLayout.VERTICAL);
                        groupLayout.setPadding(commitmentsActivity.dp(14.0f), commitmentsActivity.dp(10.0f), commitmentsActivity.dp(14.0f), commitmentsActivity.dp(10.0f));
                        StringBuilder header = new StringBuilder();
                        // Each group header is the formatted groupCode date, a space, then
                        // typeCode; its digits are localized when localDigits is set.
                        header.append(JalaliDate.monthName(group.groupCode, commitmentsActivity.calendarMode == CalendarType.JALALI, commitmentsActivity.localDigits));
                        header.append(" ");
                        String typeCode = String.valueOf(group.typeCode);
                        if (commitmentsActivity.localDigits) {
                            typeCode = CommitmentsActivity.localizeDigits(typeCode);
                        }
                        header.append(typeCode);
                        HistoryViews.addSized(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, groupLayout, commitmentsActivity.createText(header.toString(), 16, commitmentsActivity.textPrimary, null));
                        commitmentsActivity.addEntries(groupLayout, group.entries);
                        panel.addView(groupLayout);
                    }
                    // Because the holder flag is set after the loop, later toggles only switch
                    // visibility.
                    built[0] = true;
                }
                panel.setVisibility(commitmentsActivity.showOlderPaid ? View.VISIBLE : View.GONE);
                // While collapsed, the button text carries the count passed as value.
                toggle.setText(commitmentsActivity.showOlderPaid ? commitmentsActivity.getString(R.string.commitments_hide_older_paid) : commitmentsActivity.getString(R.string.commitments_show_older_paid, olderCount));
                return;
            case 1:
                CommitmentsActivity signActivity = (CommitmentsActivity) this.activity;
                boolean[] payable = (boolean[]) this.state;
                int choice = this.value;
                int[] selection = (int[]) this.extra1;
                TextView[] options = (TextView[]) this.extra2;
                Runnable[] revalidate = (Runnable[]) this.extra3;
                signActivity.getClass();
                // The boolean holder records whether selection 0 was chosen and the int holder the
                // selection itself; the runnable in the third holder runs after the tab highlight
                // is updated.
                payable[0] = choice == 0;
                selection[0] = choice;
                signActivity.updateSelection(options, choice);
                revalidate[0].run();
                return;
            case 2:
                CommitmentsActivity repeatActivity = (CommitmentsActivity) this.activity;
                int[] repeatSelection = (int[]) this.state;
                int repeat = this.value;
                int[] chosenRepeat = (int[]) this.extra1;
                TextView[] repeatOptions = (TextView[]) this.extra3;
                LinearLayout series = (LinearLayout) this.extra2;
                repeatActivity.getClass();
                repeatSelection[0] = repeat;
                chosenRepeat[0] = repeat;
                repeatActivity.updateSelection(repeatOptions, repeat);
                // Values 0 and 8 are View.VISIBLE and View.GONE, so the panel shows for every
                // selection except 0.
                if (repeat != 0) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                series.setVisibility(visibility);
                return;
            default:
                HistoryActivity historyActivity = (HistoryActivity) this.activity;
                AtomicBoolean keepWaiting = (AtomicBoolean) this.state;
                int requestId = this.value;
                Context context = (Context) this.extra1;
                LedgerEntry ledgerEntry = (LedgerEntry) this.extra2;
                AlertDialog loadingDialog = (AlertDialog) this.extra3;
                List suggestions = Collections.EMPTY_LIST;
                String note = null;
                ArrayList tags = null;
                try {
                    synchronized (CashLock.class) {
                        // Notes load only if the flag is still set, the value still equals
                        // noteRequestId and LockManager is unlocked; a cleared flag or a newer
                        // request skips the lookup.
                        if (keepWaiting.get() && requestId == historyActivity.noteRequestId && !LockManager.locked) {
                            MetadataLookup lookup = MetadataLookup.open(context);
                            try {
                                String key = CashLock.entryKey(ledgerEntry);
                                // The single value and the list are both read under the same entry
                                // key before the lookup is closed.
                                note = lookup.note(key, 1);
                                tags = lookup.tags(key);
                            } catch (Throwable failure) {
                                try {
                                    lookup.close();
                                } catch (Throwable closeFailure) {
                                    failure.addSuppressed(closeFailure);
                                }
                                throw failure;
                            }
                            lookup.close();
                            // Suggestions load only on the success path; otherwise the list stays
                            // the empty default.
                            suggestions = CashLock.loadSuggestions(context);
                        } else {
                            tags = null;
                        }
                    }
                } catch (Exception e) {
                    // The dialog is still shown with whatever was loaded
                }
                // The dialog is always posted, even after a failure or a skipped load, carrying
                // nulls and the empty list in that case together with the request id and flag.
                historyActivity.runOnUiThread(new EditNoteDialog(historyActivity, requestId, keepWaiting, loadingDialog, tags, ledgerEntry, note, suggestions));
                return;
        }
    }
}
