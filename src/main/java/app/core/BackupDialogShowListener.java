/*
 * Runs when the dialog appears and attaches a BackupDialogClickListener to its positive button,
 * carrying the uri, both inputs, the activity and the flag.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import com.solnorel.balance.MainActivity;

public final class BackupDialogShowListener implements DialogInterface.OnShowListener {
		public final MainActivity activity;
		public final AlertDialog dialog;
		public final EditText input;
		public final boolean enabled;
		public final EditText secondInput;
		public final Uri uri;
		
		public BackupDialogShowListener(AlertDialog dialog, Uri uri, EditText passwordInput, EditText confirmInput, MainActivity activity, boolean enabled) {
			this.activity = activity;
			this.dialog = dialog;
			this.input = passwordInput;
			this.enabled = enabled;
			this.secondInput = confirmInput;
			this.uri = uri;
		}
		
		@Override
		public final void onShow(DialogInterface dialogInterface) {
			// Button -1 is DialogInterface.BUTTON_POSITIVE. The buttons exist only after show, and
			// replacing the listener here stops AlertDialog's automatic dismiss, so the new
			// listener decides when the dialog closes.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new BackupDialogClickListener(dialog, uri, input, secondInput, activity, enabled));
		}
	}
