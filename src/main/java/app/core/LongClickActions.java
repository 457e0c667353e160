/*
 * Long-press listener for dashboard controls whose mode picks the action: copy the total, toggle
 * auto-hide, or show the lock prompt. Every press is consumed.
 */
package app.core;

import android.view.View;

import com.solnorel.balance.R;

import java.math.BigInteger;

public final class LongClickActions implements View.OnLongClickListener {
		public final DashboardView owner;
		public final int mode;
		
		public LongClickActions(DashboardView owner, int m) {
			mode = m;
			this.owner = owner;
		}

		@Override public final boolean onLongClick(View view) {
			switch (mode) {
				case 0: {
					BalanceSummaryView summary = owner.activity.balanceView;
					// Skipped in the empty state; the last argument is true only when totalAccount
					// exists and its count is positive.
					if (!summary.isEmptyState()) summary.copyBalance(summary.activity.getString(R.string.total_label), summary.totalBalance, summary.totalAccount != null && summary.totalAccount.count > 0);
					break;
				}
				case 1: {
					DashboardView d = owner;
					d.activity.toggleAutoHide();
					d.updateContent();
					break;
				}
				default: {
					owner.activity.showLockPrompt();
					break;
				}
			}
			return true;
		}
	}
