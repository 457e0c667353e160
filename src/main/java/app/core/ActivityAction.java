/*
 * Receives whether a guarded change on the main screen was applied. Kind 2 follows turning the
 * cash card on with "review": once applied, the cash history opens.
 */
package app.core;

import com.solnorel.balance.MainActivity;

import java.util.function.Consumer;

public final class ActivityAction implements Consumer {
    public final int kind;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object applied) {
        if ((Boolean) applied) {
            activity.openHistory(true);
        }
    }
}
