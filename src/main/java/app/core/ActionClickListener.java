/*
 * Turns a click on a dashboard control into one MainActivity action chosen by the actionId fixed
 * at construction, reaching the activity through the owning RenderState. Some actions only
 * navigate to another screen. Others change the shared balanceView state and then redraw through
 * owner.updateContent(). The two lock-sensitive actions do nothing while a lock is in progress,
 * while there is no total account yet, or while canShowLock() refuses.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

/**
 * A single class serves every dashboard button, so each button gets its own instance with a
 * different actionId. Any id outside 0..10 falls through to the SMS permission request.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final RenderState owner;
    public final int actionId;

    public ActionClickListener(RenderState owner, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (this.actionId) {
            case 0:
                this.owner.activity.startActivity(new Intent(this.owner.activity, CommitmentsActivity.class));
                return;
            case 1: {
                MainActivity activity = this.owner.activity;
                // All three checks must pass before any UI is built, so a click made during
                // locking, or before balances have loaded, is silently ignored.
                if (activity.lockInProgress || activity.balanceView.totalAccount == null || !activity.canInteract()) {
                    return;
                }
                HistoryWarmup.warmUp();
                // The controller is created once and cached on the activity, so later clicks reuse
                // the same HistoryDialogController and its state instead of building a new one.
                if (activity.backgroundJob == null) {
                    activity.backgroundJob = new HistoryDialogController(activity, new LockTask(activity, 3), new SimpleAction(1), new ConditionSupplier(activity, 1));
                }
                activity.backgroundJob.showIfNeeded();
                return;
            }
            case 2: {
                MainActivity activity = this.owner.activity;
                if (activity.lockInProgress || activity.balanceView.totalAccount == null || !activity.canInteract()) {
                    return;
                }
                // Builds the manual balance adjustment dialog: a message label above a single-line
                // amount field, wrapped in a ScrollView so it can still scroll when the keyboard
                // shrinks the window.
                LinearLayout box = UiFactory.verticalLayout(activity);
                box.setPadding(activity.dp(24.0f), activity.dp(12.0f), activity.dp(24.0f), 0);
                box.addView(UiFactory.bodyText(activity, activity.getString(R.string.cash_dashboard_adjust_message), 14.0f, UiFactory.colorOf(activity, R.color.fg)), UiFactory.marginParams(activity, 0.0f, 8.0f));
                EditText input = new EditText(activity);
                input.setSingleLine(true);
                input.setKeyListener(TextKeyListener.getInstance());
                // Numeric input; toman amounts also accept a decimal point
                int inputType = 2;
                if ("toman".equals(CurrencyPrefs.readCurrency(activity))) {
                    inputType = 8194;
                }
                input.setRawInputType(inputType);
                input.setImeOptions(16777216);
                input.setHint(activity.getString(R.string.cash_dashboard_adjust_amount, CurrencyPrefs.currencyLabel(activity)));
                // The current total is pre-filled and fully selected only when balances are
                // visible and the account has been updated at least once (updatedAt > 0).
                // Otherwise the field starts empty and shows only the hint, so a hidden balance is
                // never revealed here.
                if (!activity.balanceView.balancesHidden && activity.balanceView.totalAccount.timestamp > 0) {
                    input.setText(AmountFormatter.format(activity, activity.balanceView.totalAccount.amount));
                    input.setSelectAllOnFocus(true);
                }
                // Turning off state saving keeps the typed amount from being restored into a
                // recreated field.
                input.setSaveEnabled(false);
                input.setImportantForAutofill(2);
                box.addView(input, new LinearLayout.LayoutParams(-1, -2));
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(box);
                // Save is registered with a null listener and replaced below, because
                // AlertDialog's own button handling would close the dialog on every press.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.cash_dashboard_adjust).setView(scroll).setPositiveButton(R.string.cash_dashboard_save,  null).setNegativeButton(android.R.string.cancel,  null).setNeutralButton(R.string.cash_dashboard_history, new MainDialogListener(activity, 4)).create();
                // Keep the dialog out of screenshots while the app lock is on
                if (activity.getSharedPreferences("balance_preferences", 0).getBoolean("lock_enabled", false)) {
                    dialog.getWindow().addFlags(8192);
                }
                activity.showDialog(dialog);
                // The button is looked up only after presentDialog, since AlertDialog creates its
                // buttons when it is shown. The replacement listener then controls validation and
                // dismissal.
                View save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                save.setOnClickListener(new MultiClickListener(activity, input, save, dialog, 4));
                return;
            }
            case 3: {
                MainActivity activity = this.owner.activity;
                activity.openHistory(true);
                return;
            }
            case 4:
                this.owner.activity.startActivity(new Intent(this.owner.activity, HistoryActivity.class));
                return;
            case 5:
                this.owner.activity.startActivity(new Intent(this.owner.activity, HistoryActivity.class));
                return;
            case 6:
                this.owner.activity.balanceView.resetCommitments(false);
                return;
            case 7: {
                MainActivity activity = this.owner.activity;
                // Flips the hidden flag and persists it right away, so the choice survives a
                // restart. The dashboard is then redrawn to mask or reveal the figures.
                activity.balanceView.balancesHidden = !activity.balanceView.balancesHidden;
                activity.getSharedPreferences("balance_preferences", 0).edit().putBoolean("balances_hidden", activity.balanceView.balancesHidden).apply();
                this.owner.updateContent();
                return;
            }
            case 8:
                // Recomputes balances with all three flags false, then redraws so the dashboard
                // reflects the new values immediately.
                this.owner.activity.balanceView.refresh(false, false, false);
                this.owner.updateContent();
                return;
            case 9:
                this.owner.activity.lockNow();
                return;
            case 10:
                this.owner.activity.balanceView.showSortDialog();
                return;
            default: {
                MainActivity activity = this.owner.activity;
                activity.requestSmsPermission();
                return;
            }
        }
    }
}
