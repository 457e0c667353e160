/*
 * Runs either of two background reloads for history filter dialogs, or restyles the lock-code
 * dialog on the main screen. The reloads read choices through CashLock and compute totals with the
 * HistoryActivity, then post a CompletionTask to the UI thread. The account variant passes the
 * task kind 3 and the bank variant kind 2. The restyle switches both code fields between PIN and
 * password entry according to flags[0].
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final KeyEvent.Callback dialogOrView;
    public final Object set;
    public final Object extra;
    public final View layout;
    public final boolean[] flags;

    /**
     * Used for kinds 0 and 1; extra must be an ArrayList for kind 0 and a LinkedHashMap for kind
     * 1, matching the casts in run.
     */
    public UiUpdateTask(HistoryActivity historyActivity, AlertDialog dialog, LinkedHashSet selected, Object labels, LinearLayout wrap, boolean[] flags, int kind) {
        this.kind = kind;
        this.activity = historyActivity;
        this.dialogOrView = dialog;
        this.set = selected;
        this.extra = labels;
        this.layout = wrap;
        this.flags = flags;
    }

    /**
     * Always kind 2, with the two option labels in dialogOrView and set and the two code fields in
     * extra and layout.
     */
    public UiUpdateTask(MainActivity mainActivity, TextView pinOption, boolean[] flags, TextView passwordOption, EditText codeField, EditText confirmField) {
        this.kind = 2;
        this.activity = mainActivity;
        this.dialogOrView = pinOption;
        this.flags = flags;
        this.set = passwordOption;
        this.extra = codeField;
        this.layout = confirmField;
    }

    @Override
    public final void run() {
        List list = null;
        switch (kind) {
            case 0: {
                HistoryActivity historyActivity = (HistoryActivity) this.activity;
                AlertDialog dialog = (AlertDialog) this.dialogOrView;
                LinkedHashSet selected = (LinkedHashSet) this.set;
                ArrayList labels = (ArrayList) this.extra;
                LinearLayout wrap = (LinearLayout) this.layout;
                try {
                    // When reading choices throws, list stays null but totals are still computed
                    // from null and shown.
                    list = CashLock.readChoices(historyActivity);
                } catch (Exception exception) {
                    Log.w("BalanceHistory", "account choices read failed", exception);
                }
                LoadResult totals = historyActivity.totalsFor(list);
                // The cached totals are replaced only after a successful read, so a failed read
                // keeps the previous cache.
                if (list != null) {
                    historyActivity.cachedTotals = totals;
                }
                historyActivity.runOnUiThread(new CompletionTask(historyActivity, dialog, totals, selected, labels, wrap, this.flags, 3));
                return;
            }
            case 1: {
                HistoryActivity historyActivity = (HistoryActivity) this.activity;
                AlertDialog dialog = (AlertDialog) this.dialogOrView;
                LinkedHashSet selected = (LinkedHashSet) this.set;
                LinkedHashMap labels = (LinkedHashMap) this.extra;
                LinearLayout wrap = (LinearLayout) this.layout;
                try {
                    list = CashLock.readChoices(historyActivity);
                } catch (Exception exception) {
                    Log.w("BalanceHistory", "bank choices read failed", exception);
                }
                LoadResult totals = historyActivity.totalsFor(list);
                if (list != null) {
                    historyActivity.cachedTotals = totals;
                }
                historyActivity.runOnUiThread(new CompletionTask(historyActivity, dialog, totals, selected, labels, wrap, this.flags, 2));
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) this.activity;
                TextView pinOption = (TextView) this.dialogOrView;
                TextView passwordOption = (TextView) this.set;
                EditText codeField = (EditText) this.extra;
                EditText confirmField = (EditText) this.layout;
                int rtl = 0;
                // The PIN option is styled as selected when flags[0] is true and the password
                // option when it is false.
                mainActivity.styleTab(pinOption, flags[0]);
                mainActivity.styleTab(passwordOption, !flags[0]);
                boolean pin = flags[0];
                // 18: numeric password input, 129: text password input.
                codeField.setInputType(pin ? 18 : 129);
                // A fresh password transformation is set on both fields so typed characters stay
                // masked in either mode.
                codeField.setTransformationMethod(new PasswordTransformationMethod());
                confirmField.setInputType(pin ? 18 : 129);
                confirmField.setTransformationMethod(new PasswordTransformationMethod());
                // Layout direction 1 is View.LAYOUT_DIRECTION_RTL, and rtl is reused directly as
                // the direction value, 0 for LTR and 1 for RTL.
                if (mainActivity.getResources().getConfiguration().getLayoutDirection() == 1) {
                    rtl = 1;
                }
                // Gravity 5 is RIGHT, 3 is LEFT and 0x10 is CENTER_VERTICAL, so RTL gives 0x15 and
                // LTR gives 0x13.
                int horizontalGravity = rtl != 0 ? 5 : 3;
                codeField.setLayoutDirection(rtl);
                int gravity = horizontalGravity | 0x10;
                codeField.setGravity(gravity);
                confirmField.setLayoutDirection(rtl);
                confirmField.setGravity(gravity);
                // Only the first field's hint follows the mode; the confirm field keeps its own
                // hint.
                codeField.setHint(mainActivity.getString(pin ? R.string.lock_pin_hint : R.string.lock_password_hint));
                return;
            }
        }
    }
}
