/*
 * One listener class serves two buttons of a commitment dialog, chosen by action. Id 0 parses the
 * input text, taking the dialog's recurring flag into account, and saves the due value only when
 * parsing succeeds. Any other id saves null.
 */
package app.core;

import android.view.View;

import com.solnorel.balance.CommitmentsActivity;

public final class CommitmentClickListener implements View.OnClickListener {
    public final int action;
    public final CommitmentDialog dialog;

    public CommitmentClickListener(CommitmentDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }
    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                CommitmentsActivity activity = dialog.activity;
                String text = dialog.input.getText().toString();
                boolean hasRepeat = dialog.recurring;
                Long amount = activity.parseAmount(text, hasRepeat);
                // When parseAmount returns null, nothing is saved and the dialog stays as it is.
                if (amount != null) dialog.saveDue(amount);
                return;
            default:
                dialog.saveDue(null);
        }
    }
}
