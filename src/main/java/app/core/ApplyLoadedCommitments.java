/*
 * Runs on the UI thread after a due dialog's reload: the dialog closes, whether its due is gone
 * (alive false) or its save went through, and the commitments read are shown when no newer load began (token) and the screen is
 * still active.
 */
package app.core;

import com.solnorel.balance.CommitmentsActivity;

public final class ApplyLoadedCommitments implements Runnable {
    public final CommitmentDialog dialog;
    public final boolean alive;
    public final int token;
    public final LoadedCommitments result;

    public ApplyLoadedCommitments(CommitmentDialog dialog, boolean alive, int token, LoadedCommitments result) {
        this.dialog = dialog;
        this.alive = alive;
        this.token = token;
        this.result = result;
    }

    @Override
    public final void run() {
        dialog.dismiss();
        CommitmentsActivity activity = dialog.activity;
        if (result.items == null || token != activity.loadGeneration || !activity.isActive()) return;
        activity.updateSelection(result.link);
        activity.items = result.items;
        activity.render();
    }
}
