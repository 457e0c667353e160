/*
 * Runs when a note save finishes and brings the note dialog back in line with the result. It
 * releases the running flag first, then drops results that no longer belong to a visible dialog,
 * re-locks the app when it is locked, and otherwise either closes the dialog for a
 * button-triggered save or re-enables it for another attempt.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SaveDialogTask implements Runnable {
	public final HistoryActivity activity;
	public final AtomicBoolean running;
	public final int expectedId;
	public final AtomicBoolean saving;
	public final AlertDialog dialog;
	public final boolean fromButton;
	public final EditText input;
	public final RuntimeException error;

	public SaveDialogTask(HistoryActivity activity, AtomicBoolean running, int expectedId, AtomicBoolean saving, AlertDialog dialog, boolean fromButton, EditText input, RuntimeException error) {
		this.activity = activity;
		this.running = running;
		this.expectedId = expectedId;
		this.saving = saving;
		this.dialog = dialog;
		this.fromButton = fromButton;
		this.input = input;
		this.error = error;
	}

	@Override
	public void run() {
		AlertDialog dialog = this.dialog;
		// Cleared before any check, so a stale result still releases the flag.
		running.set(false);
		// expectedId ties the result to the dialog it was started for; a newer dialog, a hidden
		// dialog, a cleared saving flag or a dying activity discards it.
		if (expectedId != activity.noteDialogId || !activity.noteDialogShown || !saving.get() || activity.isDestroyed() || activity.isFinishing()) return;
		if (LockManager.locked) {
			dialog.dismiss();
			// The dialog is dismissed either way, but the lock is engaged only when an appLock
			// exists and "lock_enabled" is true in "balance_preferences".
			if (activity.appLock != null && activity.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).getBoolean("lock_enabled", false)) {
				activity.appLock.showLock();
			}
			return;
		}
		if (fromButton) {
			dialog.dismiss();
			activity.onNoteSaved();
		} else {
			// A save not started from the button restores the controls for editing; the neutral
			// button may be absent, and the toast shows only when an error was passed.
			input.setEnabled(true);
			Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			positive.setEnabled(true);
			Button skip = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			if (skip != null) skip.setEnabled(true);
			if (error != null) Toast.makeText(activity, R.string.note_save_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
