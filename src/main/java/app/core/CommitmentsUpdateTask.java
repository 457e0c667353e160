/*
 * Runnable on CommitmentsActivity. Kind 0 rebuilds the items and then updates the views; any other
 * kind updates the activity's panel.
 */
package app.core;

import com.solnorel.balance.CommitmentsActivity;

public final class CommitmentsUpdateTask implements Runnable {
    public final int kind;
    public final CommitmentsActivity activity;

    public CommitmentsUpdateTask(CommitmentsActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                long[] days = CommitmentsActivity.REMINDER_OFFSETS;
                activity.render();
                // The views are updated after the rebuild, so they reflect the newly built items.
                activity.updateViews();
                break;
            }
            default: {
                activity.panel.reset();
            }
        }
    }
}
