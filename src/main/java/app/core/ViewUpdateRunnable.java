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
import android.os.Handler;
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
    public ViewUpdateRunnable(Activity activity, Serializable serializable, int i, Object obj, Object obj2, Object obj3, int i2) {
        this.kind = i2;
        this.activity = activity;
        this.state = serializable;
        this.value = i;
        this.extra1 = obj;
        this.extra2 = obj2;
        this.extra3 = obj3;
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
        int length;
        switch (this.kind) {
            case 0:
                CommitmentsActivity commitmentsActivity = (CommitmentsActivity) this.activity;
                boolean[] zArr = (boolean[]) this.state;
                Totals totals = (Totals) this.extra1;
                LinearLayout linearLayout = (LinearLayout) this.extra2;
                TextView textView = (TextView) this.extra3;
                int i = this.value;
                // The older rows are built once, on first expansion
                if (commitmentsActivity.showOlderPaid && !zArr[0]) {
                    for (Object next : totals.labels) {
                        LinearLayout linearLayout2 = new LinearLayout(commitmentsActivity);
                        linearLayout2.setOrientation(LinearLayout.VERTICAL);
                        linearLayout2.setPadding(commitmentsActivity.dp(14.0f), commitmentsActivity.dp(10.0f), commitmentsActivity.dp(14.0f), commitmentsActivity.dp(10.0f));
                        StringBuilder sb = new StringBuilder();
                        // Each group header is the formatted groupCode date, a space, then
                        // typeCode; its digits are localized when localDigits is set.
                        sb.append(JalaliDate.monthName(((BalanceState) next).groupCode, commitmentsActivity.calendarMode == CalendarType.JALALI, commitmentsActivity.localDigits));
                        sb.append(" ");
                        length = ((BalanceState) next).typeCode;
                        boolean z = commitmentsActivity.localDigits;
                        String valueOf = String.valueOf(length);
                        if (z) {
                            valueOf = CommitmentsActivity.localizeDigits(valueOf);
                        }
                        sb.append(valueOf);
                        HistoryViews.addSized(LinearLayout.LayoutParams.MATCH_PARENT, -2, linearLayout2, commitmentsActivity.createText(sb.toString(), 16, commitmentsActivity.textPrimary, null));
                        commitmentsActivity.addEntries(linearLayout2, ((BalanceState) next).entries);
                        linearLayout.addView(linearLayout2);
                    }
                    // Because the holder flag is set after the loop, later toggles only switch
                    // visibility.
                    zArr[0] = true;
                }
                linearLayout.setVisibility(commitmentsActivity.showOlderPaid ? View.VISIBLE : View.GONE);
                // While collapsed, the button text carries the count passed as value.
                textView.setText(commitmentsActivity.showOlderPaid ? commitmentsActivity.getString(R.string.commitments_hide_older_paid) : commitmentsActivity.getString(R.string.commitments_show_older_paid, new Object[]{Integer.valueOf(i)}));
                return;
            case 1:
                CommitmentsActivity commitmentsActivity2 = (CommitmentsActivity) this.activity;
                boolean[] zArr2 = (boolean[]) this.state;
                int i2 = this.value;
                int[] iArr = (int[]) this.extra1;
                TextView[] textViewArr = (TextView[]) this.extra2;
                Runnable[] runnableArr = (Runnable[]) this.extra3;
                commitmentsActivity2.getClass();
                // The boolean holder records whether selection 0 was chosen and the int holder the
                // selection itself; the runnable in the third holder runs after the tab highlight
                // is updated.
                boolean z2 = i2 == 0;
                zArr2[0] = z2;
                iArr[0] = i2;
                commitmentsActivity2.updateSelection(textViewArr, i2);
                runnableArr[0].run();
                return;
            case 2:
                CommitmentsActivity commitmentsActivity3 = (CommitmentsActivity) this.activity;
                int[] iArr2 = (int[]) this.state;
                int i3 = this.value;
                int[] iArr3 = (int[]) this.extra1;
                TextView[] textViewArr2 = (TextView[]) this.extra3;
                LinearLayout linearLayout3 = (LinearLayout) this.extra2;
                commitmentsActivity3.getClass();
                iArr2[0] = i3;
                iArr3[0] = i3;
                commitmentsActivity3.updateSelection(textViewArr2, i3);
                // Values 0 and 8 are View.VISIBLE and View.GONE, so the panel shows for every
                // selection except 0.
                if (i3 != 0) {
                    length = 0;
                } else {
                    length = 8;
                }
                linearLayout3.setVisibility(length);
                return;
            default:
                HistoryActivity historyActivity = (HistoryActivity) this.activity;
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.state;
                int i4 = this.value;
                Context context = (Context) this.extra1;
                LedgerEntry ledgerEntry = (LedgerEntry) this.extra2;
                AlertDialog alertDialog = (AlertDialog) this.extra3;
                Handler handler = HistoryActivity.MAIN_HANDLER;
                List list = Collections.EMPTY_LIST;
                String str = null;
                ArrayList arrayList = null;
                try {
                    synchronized (CashLock.class) {
                        // Notes load only if the flag is still set, the value still equals
                        // noteRequestId and LockManager is unlocked; a cleared flag or a newer
                        // request skips the lookup.
                        if (atomicBoolean.get() && i4 == historyActivity.noteRequestId && !LockManager.locked) {
                            MetadataLookup open = MetadataLookup.open(context);
                            try {
                                String key = CashLock.entryKey(ledgerEntry);
                                // The single value and the list are both read under the same entry
                                // key before the lookup is closed.
                                str = open.note(key, 1);
                                arrayList = open.tags(key);
                            } catch (Throwable th2) {
                                try {
                                    open.close();
                                } catch (Throwable th3) {
                                    th2.addSuppressed(th3);
                                }
                                throw th2;
                            }
                            open.close();
                            // Suggestions load only on the success path; otherwise the list stays
                            // the empty default.
                            list = CashLock.loadSuggestions(context);
                        } else {
                            arrayList = null;
                        }
                    }
                } catch (Exception e) {
                    // The dialog is still shown with whatever was loaded
                }
                // The dialog is always posted, even after a failure or a skipped load, carrying
                // nulls and the empty list in that case together with the request id and flag.
                historyActivity.runOnUiThread(new EditNoteDialog(historyActivity, i4, atomicBoolean, alertDialog, arrayList, ledgerEntry, str, list));
                return;
        }
    }
}
