/*
 * Dialog for one due occurrence of a commitment. It remembers the key, due date and sign so later
 * checks can tell whether the stored commitment still matches. Loading and saving run off the UI
 * thread and post results back. The volatile dismissed flag and the activity's openDialog slot
 * decide whether that work may still touch the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.R;

public final class CommitmentDialog extends AlertDialog {
    public final CommitmentsActivity activity;
    public final boolean recurring;
    public final String key;
    public final long dueDate;
    public final EditText input;
    public final Context context;
    public final TextView loadingView;
    public final LinearLayout layout;
    public final CommitmentDeepLink store;
    public boolean saving;
    public CalendarConverter loadedAccount;
    public volatile boolean dismissed;

    public CommitmentDialog(CommitmentsActivity activity, TimedSnapshot optionalItem) {
        super(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.store = activity.deepLink;
        this.layout = new LinearLayout(activity);
        EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setKeyListener(TextKeyListener.getInstance());
        editText.setRawInputType(8194);
        editText.setTypeface(UiFactory.mediumTypeface(activity), Typeface.NORMAL);
        this.input = editText;
        this.loadingView = activity.createText(activity.getString(R.string.commitments_loading), 14.0f, activity.secondaryColor, null);
        CalendarConverter commitment = optionalItem.zone;
        this.key = commitment.id;
        this.dueDate = optionalItem.timestamp;
        // recurring copies isNegative() of the commitment, and findAccount rejects a stored
        // account whose sign differs.
        this.recurring = commitment.isNegative();
    }

    public final boolean canSave() {
        return !dismissed && this.activity.canModify(context);
    }

    public final boolean isActive() {
        // Live only while it is the activity's current dialog and showing; if dismissed, or if the
        // activity is inactive, it closes itself and returns false.
        if (this.activity.openDialog != this || !isShowing()) {
            return false;
        }
        if (!dismissed && this.activity.isActive()) {
            return true;
        }
        dismiss();
        return false;
    }

    public final void reload(boolean alive) {
        // Read before loading, so the UI step receives the generation that was current when this
        // load began.
        int token = this.activity.loadGeneration;
        LoadedCommitments result = this.activity.loadCommitments(this.context, this.store,
                new ConditionSupplier(this, 0));
        this.activity.runOnUiThread(new ApplyLoadedCommitments(this, alive, token, result));
    }

    public final CalendarConverter findAccount() {
        CashLock.prepare(this.context);
        EditorRegistry.validateKey(this.key);
        CalendarConverter account = (CalendarConverter) EditorRegistry.load(this.context,
                new KeyLookup(this.key, 1));
        // Null unless the account exists, has a nonzero period, keeps the sign seen at open and
        // still has an occurrence at dueDate.
        if (account == null || account.period == 0 || account.isNegative() != this.recurring || !account.hasOccurrence(this.dueDate)) {
            return null;
        }
        return account;
    }

    @Override // android.app.Dialog, android.content.DialogInterface
    public final void dismiss() {
        // Set before closing so worker threads calling canSave or isActive stop treating the
        // dialog as live.
        this.dismissed = true;
        super.dismiss();
        // Only the current dialog clears the activity's slot, so a stale dialog cannot clear a
        // newer one; a refresh follows only if a save had started.
        if (this.activity.openDialog == this) {
            this.activity.openDialog = null;
            if (this.saving && this.activity.isActive()) {
                this.activity.refresh();
            }
        }
    }

    public final void saveDue(Long amount) {
        // Ignores repeat taps while a save runs, and any tap once the dialog is no longer live.
        if (saving || !isActive()) {
            return;
        }
        setSaving(true);
        new Thread(new ActionRunnable2(this, amount, 2), "due-save").start();
    }

    /**
     * Touches views, so it must run on the UI thread; the positive button stays disabled while
     * saving or while the input does not parse as an amount.
     */
    public final void setSaving(boolean saving) {
        this.saving = saving;
        this.loadingView.setText(R.string.lock_progress_saving);
        this.loadingView.setVisibility(saving ? View.VISIBLE : View.GONE);
        boolean enabled = !saving;
        this.input.setEnabled(enabled);
        Button positive = getButton(DialogInterface.BUTTON_POSITIVE);
        Button neutral = getButton(DialogInterface.BUTTON_NEUTRAL);
        positive.setEnabled(enabled && this.activity.parseAmount(this.input.getText().toString(), this.recurring) != null);
        neutral.setEnabled(enabled);
    }
}
