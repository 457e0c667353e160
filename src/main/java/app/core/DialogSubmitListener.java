/*
 * Click listener for a history dialog button that forwards to HistoryActivity.submitDialog with
 * the dialog, its input, a save action and two shared flags. mode decides whether the typed text
 * goes along.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.solnorel.balance.HistoryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogSubmitListener implements View.OnClickListener {
		public final AlertDialog dialog;
		public final HistoryActivity activity;
		public final EditText input;
		public final BalanceSnapshot saveAction;
		public final AtomicBoolean flag;
		public final AtomicBoolean pending;
		public final int mode;

		public DialogSubmitListener(HistoryActivity activity, AlertDialog dialog, EditText input, BalanceSnapshot action, AtomicBoolean pending, AtomicBoolean flag, int mode) {
			this.mode = mode;
			this.activity = activity;
			this.dialog = dialog;
			this.input = input;
			saveAction = action;
			this.pending = pending;
			this.flag = flag;
		}

		@Override
		public final void onClick(View view) {
			// Mode 0 reads the input's text when the click happens and passes it; any other mode
			// passes null as the text.
			if (mode == 0) {
				activity.submitDialog(dialog, input, saveAction, input.getText().toString(), pending, flag);
			} else {
				activity.submitDialog(dialog, input, saveAction, null, pending, flag);
			}
		}

	}
