/*
 * Long-press listener for dashboard controls whose mode picks the action: copy the total, toggle
 * auto-hide, or show the lock prompt. Every press is consumed.
 */
package app.core;

import android.view.View;

import com.solnorel.balance.R;

import java.math.BigInteger;

public final class LongClickActions implements View.OnLongClickListener {
		public final RenderState owner;
		public final int mode;
		
		public LongClickActions(RenderState owner, int m) {
			mode = m;
			this.owner = owner;
		}

		@Override public final boolean onLongClick(View view) {
			switch (mode) {
				case 0: {
					BalanceView summary = owner.activity.balanceView;
					// Skipped in the empty state; the last argument is true only when totalAccount
					// exists and its count is positive.
					if (!summary.isEmptyState()) summary.copyBalance(summary.activity.getString(R.string.total_label), summary.totalBalance, summary.totalAccount != null && summary.totalAccount.amount > 0);
					break;
				}
				case 1: {
					RenderState d = owner;
					d.activity.toggleAutoHide();
					d.updateContent();
					break;
				}
				default: {
					owner.activity.promptLockChange();
					break;
				}
			}
			return true;
		}
	}
