/*
 * Dialog button handler: a confirmed choice runs the action through runAfterUnlock with an
 * ActivityAction; otherwise it opens history with true.
 */
package app.core;

import android.content.DialogInterface;

import com.solnorel.balance.MainActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final boolean confirmed;
	public final ContextTask action;

	public ConfirmClickListener(MainActivity activity, boolean confirmed, ContextTask action) {
		this.activity = activity;
		this.confirmed = confirmed;
		this.action = action;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity activity = this.activity;
		boolean confirmed = this.confirmed;
		ContextTask action = this.action;
		if (confirmed) {
			ActivityAction task = new ActivityAction(activity, 2);
			activity.runGuarded(action, task);
		} else {
			activity.openHistory(true);
		}
	}
}
