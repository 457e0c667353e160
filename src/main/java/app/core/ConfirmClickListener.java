/*
 * Dialog button handler: a confirmed choice runs the action through runAfterUnlock with an
 * ActivityAction; otherwise it opens history with true.
 * As a View.OnClickListener it is the save button of a history entry's note dialog: a tag still
 * typed is added, the form is disabled and a RowLoadTask files the note and tags off the UI thread.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConfirmClickListener implements DialogInterface.OnClickListener, View.OnClickListener {
	public final MainActivity activity;
	public final boolean confirmed;
	public final ContextTask action;
	// The note dialog's state: tag adder, entry, dialog, note field, form, error label, screen,
	// tags, the dialog's active flag and the flag set while a save runs.
	public DialogSetupTask tagTask;
	public LedgerEntry entry;
	public AlertDialog dialog;
	public EditText input;
	public LinearLayout layout;
	public TextView label;
	public HistoryActivity history;
	public ArrayList tags;
	public AtomicBoolean active;
	public AtomicBoolean saving;

	public ConfirmClickListener(MainActivity activity, boolean confirmed, ContextTask action) {
		this.activity = activity;
		this.confirmed = confirmed;
		this.action = action;
	}

	public ConfirmClickListener(DialogSetupTask tagTask, LedgerEntry entry, AlertDialog dialog, EditText input, LinearLayout layout,
			TextView label, HistoryActivity history, ArrayList tags, AtomicBoolean active, AtomicBoolean saving) {
		this(null, false, null);
		this.tagTask = tagTask;
		this.entry = entry;
		this.dialog = dialog;
		this.input = input;
		this.layout = layout;
		this.label = label;
		this.history = history;
		this.tags = tags;
		this.active = active;
		this.saving = saving;
	}

	// A press while a save runs does nothing; SaveResultUpdater clears saving and closes the dialog
	// or gives the form back.
	@Override
	public void onClick(View view) {
		if (!active.get() || !saving.compareAndSet(false, true)) return;
		tagTask.run();
		label.setVisibility(View.GONE);
		HistoryActivity.setTreeEnabled(layout, false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		Button clear = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (clear != null) clear.setEnabled(false);
		new Thread(new RowLoadTask(history, active, history.selectedIndex, history.getApplicationContext(), entry,
				input.getText().toString(), new ArrayList(tags), saving, dialog, layout, clear, label)).start();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (confirmed) {
			ActivityAction task = new ActivityAction(activity, 2);
			activity.runGuarded(action, task);
		} else {
			activity.openHistory(true);
		}
	}
}
