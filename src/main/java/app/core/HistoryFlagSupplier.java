/*
 * BooleanSupplier that reports the activity's cloudMode field on each call. Every kind returns the
 * same value, and the field is read live rather than captured once.
 */
package app.core;

import com.solnorel.balance.HistoryActivity;

import java.util.function.BooleanSupplier;

public final class HistoryFlagSupplier implements BooleanSupplier {
    public final int kind;
    public final HistoryActivity activity;

    public HistoryFlagSupplier(HistoryActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0: return activity.cloudMode;
            default: return activity.cloudMode;
        }
    }
}
