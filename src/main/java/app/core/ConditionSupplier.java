/*
 * Wraps one of three UI checks as a BooleanSupplier, with mode fixing which check runs and what
 * type target must be.
 */
package app.core;

import android.view.KeyEvent;

import com.solnorel.balance.MainActivity;

import java.util.function.BooleanSupplier;

public final class ConditionSupplier implements BooleanSupplier {

    /**
     * Mode 0 expects a CommitmentDialog, 1 a MainActivity and any other value a BalanceView, and a
     * mismatched target throws ClassCastException when called.
     */
    public final int mode;
    public final KeyEvent.Callback target;

    @Override
    public final boolean getAsBoolean() {
        switch (this.mode) {
            case 0:
                return ((CommitmentDialog) this.target).canSave();
            case 1:
                return ((MainActivity) this.target).balanceView.balancesHidden;
            default:
                boolean result = false;
                BalanceView view = (BalanceView) this.target;
                // Balances count as visible only while the activity is resumed, so a paused
                // activity reports false even when balances are shown.
                if (view.activity.resumed) {
                    result = !view.balancesHidden;
                }
                return result;
        }
    }

    public ConditionSupplier(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
