/*
 * Handles clicks in MainActivity's dialogs, with action choosing the dialog: 1 is a backup menu
 * indexed by the tapped item, 2 a lock menu, and the rest single confirmations. Several branches
 * open a follow-up dialog through presentDialog whose button gets a new MainDialogListener with
 * another action, so one class runs the chains backup menu to reset to create-backup, reread to
 * refresh, and lock menu to disable.
 */
package app.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

/** Click listener shared by several MainActivity dialogs; the action selects the behaviour. */
    public final class MainDialogListener implements DialogInterface.OnClickListener {
        public final int action;
        public final MainActivity activity;

        public MainDialogListener(MainActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            switch (action) {
                case 0: activity.showLockSetupDialog(false); return;
                // Here which is the tapped item's index; indexes without a case do nothing.
                case 1: switch (which) {
                    case 0: activity.showBackupPasswordDialog(true, null, null); return;
                    case 1:
                        // The picker flag and its start time are set before launching, and
                        // LockManager.clearPicker undoes them if no picker can start, so the mark
                        // only stands while a picker may be open.
                        LockManager.awaitingPicker = true;
                        LockManager.pickerStartedAt = SystemClock.elapsedRealtime();
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        try { activity.startActivityForResult(i, 21); }
                        catch (ActivityNotFoundException | SecurityException ex) {
                            LockManager.clearPicker();
                            Toast.makeText(activity, activity.getString(R.string.backup_restore_failed), Toast.LENGTH_LONG).show();
                        }
                        return;
                    // Builds the reset confirmation: a warning text and an opt-in checkbox for
                    // wiping cash notes, wrapped in a ScrollView so long text stays reachable.
                    case 3:
                        TextView warning = new TextView(activity);
                        warning.setTextSize(14.0F);
                        warning.setTextColor(UiFactory.colorOf(activity, R.color.subtitle));
                        warning.setText(activity.getString(R.string.cash_dashboard_scan_reset_warning));
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
                        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-1, -2);
                        wp.bottomMargin = activity.dp(12.0F); warning.setLayoutParams(wp);
                        CheckBox wipeCashNotes = new CheckBox(activity);
                        wipeCashNotes.setText(activity.getString(R.string.dialog_hard_refresh_notes_label));
                        wipeCashNotes.setTextColor(UiFactory.colorOf(activity, R.color.warn));
                        LinearLayout wipeCashNotesRow = new LinearLayout(activity);
                        wipeCashNotesRow.setOrientation(LinearLayout.HORIZONTAL);
                        wipeCashNotesRow.addView(wipeCashNotes);
                        LinearLayout panel = new LinearLayout(activity);
                        panel.setOrientation(LinearLayout.VERTICAL);
                        panel.setPadding(activity.dp(18.0F), activity.dp(8.0F), activity.dp(18.0F), 0);
                        panel.addView(warning); panel.addView(wipeCashNotesRow);
                        ScrollView scroll = new ScrollView(activity); scroll.addView(panel);
                        // Cancel just closes, the neutral button routes to action 5 to make a
                        // backup first, and the positive button hands the CheckBox itself to
                        // DialogClickListener kind 1, so its state is read at click time.
                        activity.showDialog(new AlertDialog.Builder(activity)
                                .setTitle(activity.getString(R.string.scan_reset_title)).setView(scroll)
                                .setNegativeButton(activity.getString(R.string.dialog_hard_refresh_cancel), null)
                                .setNeutralButton(activity.getString(R.string.backup_action_create), new MainDialogListener(activity, 5))
                                .setPositiveButton(activity.getString(R.string.dialog_hard_refresh_confirm),
                                        new DialogClickListener(activity, wipeCashNotes, 1)).create());
                        return;
                    case 2:
                        // Asks for confirmation before a reread; confirming routes to action 3.
                        activity.showDialog(new AlertDialog.Builder(activity)
                                .setTitle(R.string.scan_reread_action)
                                .setMessage(R.string.scan_reread_message)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.scan_reread_action, new MainDialogListener(activity, 3)).create());
                        return;
                } return;
                // Lock menu: item 0 changes the PIN, item 1 toggles fingerprint unlock, and any
                // other item asks to disable the lock.
                case 2: if (which == 0) activity.showLockSetupDialog(true);
                        else if (which == 1) {
                            // lockPrompting marks a lock operation already under way, so taps
                            // while it is set are ignored.
                            if (activity.lockPrompting) return;
                            // When balance_preferences holds lock_fp_chain, the tap clears
                            // fingerprint data through LockManager, shows the off toast and
                            // refreshes widgets; otherwise it tries to turn fingerprint unlock on.
                            if (activity.getSharedPreferences("balance_preferences", 0)
                                    .getString("lock_fp_chain", null) != null) {
                                LockManager.clearFingerprint(activity);
                                activity.showToast(R.string.lock_fp_off_toast);
                                BalanceWidgetProvider.update(activity);
                            } else if (!LockManager.canUseFingerprint(activity)) {
                                Toast.makeText(activity,
                                        activity.getString(R.string.lock_fp_no_enroll),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // The flag is set on this thread before LockTask kind 4 starts
                                // on its own thread, so a second tap cannot start another.
                                activity.lockPrompting = true;
                                new Thread(new LockTask(activity, 4)).start();
                            }
                        } else {
                            if (activity.lockPrompting) return;
                            activity.showDialog(new AlertDialog.Builder(activity)
                                    .setTitle(activity.getString(R.string.lock_disable_title))
                                    .setMessage(activity.getString(R.string.lock_disable_message))
                                    .setNegativeButton(activity.getString(R.string.lock_cancel), null)
                                    .setPositiveButton(activity.getString(R.string.lock_disable_action),
                                            new MainDialogListener(activity, 6)).create());
                        }
                return;
                // Runs the reread confirmed in the backup menu's item-2 dialog.
                case 3: activity.balanceView.runRefresh(false, false, false, true, false); return;
                case 4: activity.openHistory(true); return;
                case 5: activity.showBackupPasswordDialog(true, null, null); return;
                case 6:
                    // Disabling shares the lockPrompting guard, shows saving progress and runs
                    // LockTask kind 5 off the UI thread.
                    activity.lockPrompting = true;
                    activity.showProgress(activity.getString(R.string.lock_progress_saving));
                    new Thread(new LockTask(activity, 5)).start();
                    return;
                case 7: activity.requestSmsPermission(); return;
                // Action 7 asks for SMS permission; every other unlisted action value opens the
                // app's settings.
                default: activity.openAppSettings();
            }
        }
    }
