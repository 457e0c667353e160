/*
 * Runnable for delayed BalanceView actions, chosen by kind. Kind 0 clears the pressed state and
 * refreshes the views. Kinds 1, 2 and 3, and any other kind, mark a long press as fired on the
 * lock icon, the eye icon, the total card or a row. They then act through the owning MainActivity
 * only while it is neither finishing nor destroyed.
 */
package app.core;

import android.app.Activity;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.math.BigInteger;

public final class DelayedUpdateTask implements Runnable {
    public final int kind;
    public final BalanceView owner;

    public DelayedUpdateTask(BalanceView owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.resetCommitments(false);
                owner.scheduleMidnightRefresh();
                break;
            case 1:
                // The fired flag is set before the activity check, so it is true even when the
                // action itself is skipped.
                owner.lockLongFired = true;
                MainActivity act = owner.activity;
                if (!act.isFinishing() && !act.isDestroyed()) {
                    act.promptLockChange();
                }
                break;
            case 2:
                owner.eyeLongFired = true;
                MainActivity act2 = owner.activity;
                if (!act2.isFinishing() && !act2.isDestroyed()) {
                    act2.toggleAutoHide();
                }
                break;
            case 3:
                owner.cardLongFired = true;
                MainActivity act3 = owner.activity;
                // Copying the total is also skipped while the balance is hidden. The last argument
                // is true only when totalAccount exists and its count is above zero.
                if (!act3.isFinishing() && !act3.isDestroyed() && !owner.balancesHidden) {
                    owner.copyBalance(act3.getString(R.string.total_label), owner.totalBalance, owner.totalAccount != null && (owner.totalAccount.amount > 0L));
                }
                break;
            default:
                owner.rowLongFired = true;
                Activity act4 = owner.activity;
                if (!act4.isFinishing() && !act4.isDestroyed()) {
                    ValueRecord row = owner.pressedRow;
                    // pressedRow may be null by the time this runs, and then nothing is copied.
                    // The label is the bank's display name, plus a space and the account label
                    // with localized digits when a label exists.
                    if (row != null) {
                        AccountBalance acct = row.account;
                        String name = BankPatterns.displayName(act4, row.label);
                        String label = acct.account;
                        owner.copyBalance(label != null ? name + " " + owner.localizeDigits(label) : name, BigInteger.valueOf(row.timestamp), false);
                    }
                }
        }
    }
}
