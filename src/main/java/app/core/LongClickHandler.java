/*
 * Long-press listener for dashboard rows that copies a value through the balance view. kind picks
 * how the payload is read: 0 casts it to AccountBalance and any other value casts it to
 * ValueRecord.
 */
package app.core;

import android.view.View;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.math.BigInteger;

public final class LongClickHandler implements View.OnLongClickListener {
	public final int kind;
	public final RenderState owner;
	public final Object payload;

	public LongClickHandler(RenderState owner, Object payload, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.payload = payload;
	}

	@Override public final boolean onLongClick(View v) {
		switch (kind) {
			case 0: {
				AccountBalance balance = (AccountBalance) payload;
				MainActivity activity = owner.activity;
				// The cash copy happens only when canShowLock allows it, but the press is consumed
				// either way.
				if (activity.canInteract()) {
					activity.balanceView.copyBalance(activity.getString(R.string.cash_label), BigInteger.valueOf(balance.amount), true);
				}
				return true;
			}
			default: {
				ValueRecord record = (ValueRecord) payload;
				MainActivity activity = owner.activity;
				// Copies under the record's display label with its timestamp field as the number,
				// without the lock check.
				activity.balanceView.copyBalance(AmountFormatter.bankDisplayName(activity, record.label), BigInteger.valueOf(record.timestamp), false);
				return true;
			}
		}
	}
}
