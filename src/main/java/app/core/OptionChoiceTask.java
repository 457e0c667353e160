/*
 * Runnable that moves a commitments screen to a new selection epoch. It stores the epoch in both
 * shared one-element arrays, updates the selection on the name views, then runs the name loader
 * and the completion task in that order.
 */
package app.core;

import android.widget.TextView;

import com.solnorel.balance.CommitmentsActivity;

public final class OptionChoiceTask implements Runnable {
    public final CommitmentsActivity activity;
    public final int[] kind;
    public final int epoch;
    public final int[] reason;
    public final TextView[] nameViews;
    public final DeferredTask loadNames;
    public final Runnable finish;

    public OptionChoiceTask(CommitmentsActivity activity, int[] kind, int epoch, int[] reason, TextView[] nameViews, DeferredTask loadNames, Runnable finish) {
        this.activity = activity;
        this.kind = kind;
        this.epoch = epoch;
        this.reason = reason;
        this.nameViews = nameViews;
        this.loadNames = loadNames;
        this.finish = finish;
    }

    @Override
    public void run() {
        // The arrays are shared with whoever created this task, so those holders see the new epoch
        // before updateSelection runs.
        kind[0] = epoch;
        reason[0] = epoch;
        activity.updateSelection(nameViews, epoch);
        loadNames.run();
        finish.run();
    }
}
