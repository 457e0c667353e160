/*
 * The menu of one dashboard account row: 0 excludes the account from the total (or includes it
 * again), 1 copies its balance, 2 opens a details dialog whose text (where the balance was read
 * from) is built on a background thread by FigureLoadTask.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AccountMenuListener implements DialogInterface.OnClickListener {
    public final BalanceView view;
    public final String key;
    public final String name;
    public final long balance;

    public AccountMenuListener(BalanceView view, String key, String name, long balance) {
        this.view = view;
        this.key = key;
        this.name = name;
        this.balance = balance;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = view.activity;
        if (which == 0) {
            // The stored set holds normalized keys; the same key toggles in and out.
            String normalized = KeyBuilder.normalizeKey(key);
            HashSet excluded = CashLock.readExcluded(activity);
            if (!excluded.remove(normalized)) excluded.add(normalized);
            ContextHelper.prefs(activity).edit().putStringSet("excluded_accounts", excluded).apply();
            view.applyExclusions(activity);
            view.recomputeTotal();
            view.invalidate();
            if (activity.balanceController != null) activity.balanceController.updateContent();
            BalanceWidgetProvider.update(activity);
        } else if (which == 1) {
            view.copyBalance(name, BigInteger.valueOf(balance), false);
        } else {
            AccountBalance account = (AccountBalance) view.visibleAccounts.get(key);
            if (account == null) return;
            String header = name;
            TextView text = UiFactory.bodyText(activity, header, 14, UiFactory.colorOf(activity, R.color.fg));
            int pad = UiFactory.dp(activity, 20);
            text.setPadding(pad, pad, pad, 0);
            // open is cleared when the dialog goes away, so a late result is dropped.
            AtomicBoolean open = new AtomicBoolean(true);
            AlertDialog details = new AlertDialog.Builder(activity).setTitle(R.string.figure_title)
                    .setView(text).setPositiveButton(android.R.string.ok, null).create();
            details.setOnDismissListener(d -> open.set(false));
            activity.showDialog(details);
            MainActivity.BACKGROUND_EXECUTOR.execute(new FigureLoadTask(open, new TaskAdapter(account, 7), activity, activity,
                    details, () -> activity.isFinishing() || activity.isDestroyed(), text, header));
        }
    }
}
