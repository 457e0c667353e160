/*
 * Dialog button listener that ignores which button was pressed and refreshes the main activity's
 * balance view, passing the stored enabled flag as the middle refresh argument.
 */
package app.core;

import android.content.DialogInterface;

import com.solnorel.balance.MainActivity;

public final class DialogClickHandler implements android.content.DialogInterface.OnClickListener {
		public final MainActivity activity;
		public final boolean enabled;
		public DialogClickHandler(MainActivity activity, boolean enabled) {
			this.activity = activity;
			this.enabled = enabled;
		}
		@Override public final void onClick(DialogInterface dialog, int which) {
			activity.balanceView.refresh(true, enabled, false);
		}
	}
