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

    public CommitmentClickListener(CommitmentDialog dialog, int id) {
        this.action = id;
        this.dialog = dialog;
    }
    @Override
    public final void onClick(View view) {
        int id = action;
        CommitmentDialog dialog = this.dialog;
        switch (id) {
            case 0:
                CommitmentsActivity activity = dialog.activity;
                String text = dialog.input.getText().toString();
                boolean hasRepeat = dialog.recurring;
                long[] presets = CommitmentsActivity.REMINDER_OFFSETS;
                Long due = activity.parseAmount(text, hasRepeat);
                // When parseAmount returns null, nothing is saved and the dialog stays as it is.
                if (due != null) dialog.saveDue(due);
                return;
            default:
                dialog.saveDue(null);
        }
    }
}
