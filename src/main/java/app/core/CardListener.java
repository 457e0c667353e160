/*
 * Tells a deep-link reload of the commitments screen (ActionRunnable kind 3) whether it may still
 * read: only while its sequence is the screen's current load generation and the screen is active.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.CommitmentsActivity;

import java.util.function.BooleanSupplier;

public final class CardListener implements BooleanSupplier {
    public final CommitmentsActivity activity;
    public final int opSeq;

    public CardListener(CommitmentsActivity activity, int opSeq, Context context) {
        this.activity = activity;
        this.opSeq = opSeq;
    }

    @Override
    public final boolean getAsBoolean() {
        return opSeq == activity.loadGeneration && activity.isActive();
    }
}
