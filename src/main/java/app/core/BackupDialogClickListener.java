/*
 * Handles the confirm button of a backup password dialog; encrypted selects creating rather than
 * restoring. It first checks the password: it must be non-empty, and when creating it must have at
 * least 8 characters and match the confirm field. It then dismisses the dialog and goes on only if
 * activity.requiresUnlock() returns true. Creating keeps the password on the activity, sets
 * LockManager.awaitingPicker and opens the system create-document picker with request code 20.
 * Restoring opens a checklist of sections, whose confirm button hands the choices, URI and password to
 * RestoreClickListener.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class BackupDialogClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final boolean encrypted;
    public final EditText passwordField;
    public final EditText confirmField;
    public final Uri uri;

    public BackupDialogClickListener(
            AlertDialog alertDialog, Uri uri, EditText passwordField, EditText confirmPasswordField, MainActivity activity, boolean encrypted) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.encrypted = encrypted;
        this.confirmField = confirmPasswordField;
        this.dialog = alertDialog;
        this.uri = uri;
    }

    @Override
    public final void onClick(View view) {
        final boolean creating = encrypted;
        final String password = passwordField.getText().toString();
        // This check applies in both modes; the toasts here use 0, the short duration.
        if (password.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.backup_validate_empty), 0).show();
            return;
        }
        // A 7-character password is rejected when creating; restoring accepts any non-empty one.
        if (creating && password.length() < 8) {
            Toast.makeText(activity, activity.getString(R.string.backup_validate_short), 0).show();
            return;
        } else if (creating && !password.equals(confirmField.getText().toString())) {
            Toast.makeText(activity, activity.getString(R.string.backup_validate_mismatch), 0).show();
            return;
        } else {
            dialog.dismiss();
            // When requiresUnlock returns false, the dialog is already gone and nothing else
            // happens.
            if (!activity.requiresUnlock()) {
                return;
            }
            if (creating) {
                // The password is kept in pendingBackupFile, and the pending flag with its start
                // time is set before the picker opens.
                activity.pendingBackupFile = password;
                LockManager.awaitingPicker = true;
                // elapsedRealtime is a monotonic clock that changes to the wall-clock time do not
                // affect.
                LockManager.pickerStartedAt = SystemClock.elapsedRealtime();
                Intent createDocumentIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
                createDocumentIntent.addCategory("android.intent.category.OPENABLE");
                createDocumentIntent.setType("application/octet-stream");
                // Suggested name follows balance-backup-yyyyMMdd-HHmmss.balance, with Locale.US
                // keeping the digits ASCII.
                createDocumentIntent.putExtra("android.intent.extra.TITLE", "balance-backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".balance");
                try {
                    activity.startActivityForResult(createDocumentIntent, 20);
                    return;
                } catch (ActivityNotFoundException | SecurityException e) {
                    activity.pendingBackupFile = null;
                    LockManager.clearPicker();
                    Toast.makeText(activity, activity.getString(R.string.backup_create_failed), 1).show();
                    return;
                }
            } else {
                final EntityType[] sections = EntityType.values();
                String[] labels = {
                        activity.getString(R.string.restore_section_balances),
                        activity.getString(R.string.restore_section_transactions),
                        activity.getString(R.string.restore_section_notes),
                        activity.getString(R.string.restore_section_reasons),
                        activity.getString(R.string.restore_section_channels),
                        activity.getString(R.string.restore_section_tags),
                        activity.getString(R.string.restore_section_merchants),
                        activity.getString(R.string.restore_section_commitments),
                        activity.getString(R.string.restore_section_sources),
                        activity.getString(R.string.restore_section_cash),
                        activity.getString(R.string.restore_include_deleted)
                };
                // Labels and checked match by position: the first slots follow EntityType.values()
                // order, and the extra final slot is the include-deleted option.
                final boolean[] checked = new boolean[sections.length + 1];
                Arrays.fill(checked, true);
                // Every section starts selected, and deleted items start excluded.
                checked[sections.length] = false;
                // MultiChoiceListener and RestoreClickListener share the same checked array, so
                // the restore sees every toggle made before confirming.
                activity.showDialog(new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.restore_sections_title))
                        .setMultiChoiceItems(labels, checked, new MultiChoiceListener(checked))
                        .setNegativeButton(activity.getString(R.string.dialog_hard_refresh_cancel), null)
                        .setPositiveButton(activity.getString(R.string.backup_restore_confirm), new RestoreClickListener(activity, sections, checked, uri, password))
                        .create());
            }
        }
    }
}
