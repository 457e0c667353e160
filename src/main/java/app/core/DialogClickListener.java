/*
 * One click listener type serves many unrelated screens. It carries two untyped payloads whose
 * real types depend on actionId, and each case casts them before acting. Cases cover opening
 * links, selecting a calendar date or range, editing history entries and tags, toggling commitment
 * lists, copying an account number with delayed clipboard clearing, gated onboarding steps,
 * sharing diagnostic samples, and toggling a checkbox. Passing payloads that do not match the
 * actionId causes a ClassCastException at click time.
 */
package app.core;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.solnorel.balance.AboutActivity;
import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.OnboardingActivity;
import com.solnorel.balance.R;
import com.solnorel.balance.ScanDiagnosticsActivity;
import com.solnorel.balance.SenderShareActivity;

import java.util.ArrayList;
import java.util.Collections;

public final class DialogClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final Object first;
    public final Object second;
    public final int actionId;

    public DialogClickListener(Object first, Object second, int slot) {
        this.actionId = slot;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v) {
        switch (this.actionId) {
            case 0: {
                AboutActivity activity = (AboutActivity) this.first;
                String url = (String) this.second;
                // Failures to start the viewer, such as no app handling the URL, are caught and
                // logged, so the click does nothing instead of crashing.
                try {
                    Intent view = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    activity.startActivity(view);
                    return;
                } catch (Exception e) {
                    Log.w("About", "no app can open " + url);
                    return;
                }
            }
            case 1: {
                DateRangeCalendar calendar = (DateRangeCalendar) this.first;
                JalaliDate day = (JalaliDate) this.second;
                JalaliDate[] range = calendar.bounds;
                // With maxDate unset this works as a range picker. A first tap, or a tap after a
                // full range, starts a new range. A later tap completes it, and an earlier tap
                // becomes the new start. For example, with start 10 and no end, tapping 5 gives
                // the range 5..10. With maxDate set, only the single start date is replaced.
                if (calendar.maxDate == null) {
                    if (range[0] == null || range[1] != null) {
                        range[0] = day;
                        range[1] = null;
                    } else if (day.compareTo(range[0]) < 0) {
                        range[1] = range[0];
                        range[0] = day;
                    } else {
                        range[1] = day;
                    }
                } else {
                    range[0] = day;
                }
                calendar.refresh();
                return;
            }
            case 2: {
                HistoryEntryDialog dialog = (HistoryEntryDialog) this.first;
                String tag = (String) this.second;
                dialog.tags.remove(tag);
                dialog.renderTags();
                return;
            }
            case 3: {
                HistoryEntryDialog dialog = (HistoryEntryDialog) this.first;
                PeriodWindow snapshot = (PeriodWindow) this.second;
                // Captures the dialog's current, possibly unsaved inputs, so the host can show a
                // new carry entry while still keeping this entry's edits.
                HistoryRow from = new HistoryRow(dialog.original, dialog.dateMillis, dialog.amountInput.getText().toString(), dialog.typeGroup.getCheckedRadioButtonId() == dialog.withdrawalId, dialog.noteInput.getText().toString(), dialog.collectTags(), dialog.metadata);
                HistoryDialogController host = dialog.host;
                String shown = "";
                // The amount stays an empty string when balances are masked, so the new entry
                // never shows the real figure.
                if (!host.maskBalance.getAsBoolean()) {
                    long extra = snapshot.required;
                    String figure = AmountFormatter.format(host.activity, extra);
                    // Localized digits use the Arabic decimal separator
                    if (host.bracketLabels) figure = HistoryActivity.localizeDigits(figure).replace('.', (char) 1643);
                    shown = figure;
                }
                host.show(new HistoryRow(null, snapshot.carry, shown, false, "", Collections.emptyList(), null), from);
                return;
            }
            case 4: {
                CommitmentsActivity commitmentsActivity = (CommitmentsActivity) this.first;
                ViewUpdateRunnable updateRunnable = (ViewUpdateRunnable) this.second;
                commitmentsActivity.showOlderPaid = !commitmentsActivity.showOlderPaid;
                updateRunnable.run();
                return;
            }
            case 5: {
                CommitmentsActivity activity = (CommitmentsActivity) this.first;
                String id = (String) this.second;
                // Any open dialog is closed first, so only one editor or dialog is shown at a
                // time.
                if (activity.visibleDialog != null) {
                    activity.visibleDialog.dismiss();
                    activity.visibleDialog = null;
                }
                CalendarConverter commitment = null;
                // A null id opens the editor with no commitment, for a new one. An id that is not
                // found also yields a null commitment, but the id is still passed on. If loading
                // fails, the error is shown and the editor is not opened.
                if (id != null) {
                    try {
                        for (CalendarConverter c : CashLock.loadCommitments(activity)) {
                            if (id.equals(c.id)) {
                                commitment = c;
                                break;
                            }
                        }
                    } catch (RuntimeException e) {
                        activity.showLoadError(e);
                        return;
                    }
                }
                activity.showEditor(commitment, id,  null);
                return;
            }
            case 6: {
                HistoryActivity activity = (HistoryActivity) this.first;
                AlertDialog dialog = (AlertDialog) this.second;
                activity.selection.clear();
                dialog.dismiss();
                activity.reloadHistory();
                activity.updateFilterSummary();
                return;
            }
            case 7: {
                HistoryActivity activity = (HistoryActivity) this.first;
                BalanceSnapshot balance = (BalanceSnapshot) this.second;
                RecordInfo info = activity.residualNotes.get(CashLock.snapshotKey(balance));
                String existing = info != null ? info.title : null;
                HistoryTask save = new HistoryTask(activity, 1);
                HistoryFlagSupplier delete = new HistoryFlagSupplier(activity, 1);
                ActionRunnable2 edit = new ActionRunnable2(activity, balance, 4);
                // The title is "add" when there is no note or the note is empty, and "edit"
                // otherwise.
                int title = (existing == null || existing.isEmpty()) ? R.string.residual_note_add : R.string.residual_note_edit;
                // The message has three lines: the date range, the extra amount, and the low/high
                // bracket of the balance.
                String message = UiFactory.formatRange(activity, balance.fromDate, balance.toDate) + "\n" + UiFactory.formatExtra(activity, balance.amount) + "\n" + activity.getString(R.string.figure_bracket, UiFactory.formatAmount(activity, balance.low), UiFactory.formatAmount(activity, balance.high));
                UiFactory.showNoteDialog(activity, message, save, delete,  new TaskAdapter(balance, 8), edit,  activity.getString(title));
                return;
            }
            case 8: {
                EditText input = (EditText) this.first;
                Button clear = (Button) this.second;
                input.setText("");
                clear.setVisibility(View.GONE);
                return;
            }
            case 9: {
                HistoryActivity activity = (HistoryActivity) this.first;
                String account = (String) this.second;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                // Without a clipboard service the toast is still shown, even though nothing was
                // copied.
                if (clipboard == null) {
                    Toast.makeText(activity, R.string.toast_copied_account, 0).show();
                    return;
                }
                ClipData clip = ClipData.newPlainText(account, account);
                // On API 33 and later the clip is marked sensitive, so the system can hide its
                // contents in clipboard previews.
                if (Build.VERSION.SDK_INT >= 33) {
                    PersistableBundle extras = new PersistableBundle();
                    extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                    clip.getDescription().setExtras(extras);
                }
                clipboard.setPrimaryClip(clip);
                // Cancelling the pending clear task means only the newest copy's timer runs, so an
                // older timer cannot clear the clipboard early.
                if (activity.clearClipTask != null) {
                    HistoryActivity.MAIN_HANDLER.removeCallbacks(activity.clearClipTask);
                }
                // Clear the copied account from the clipboard after 15 seconds
                DeferredTask clearTask = new DeferredTask(activity, clipboard, account, 4);
                activity.clearClipTask = clearTask;
                HistoryActivity.MAIN_HANDLER.postDelayed(clearTask, 15000);
                Toast.makeText(activity, activity.getString(R.string.toast_copied_account), 0).show();
                return;
            }
            case 10: {
                OnboardingActivity activity = (OnboardingActivity) this.first;
                Runnable continuation = (Runnable) this.second;
                // The continuation runs only when the lock screen is not showing and the lock is
                // either turned off in preferences or LockManager.locked is false. Otherwise the
                // click is ignored.
                if (!activity.lockView.isLockShowing() && (!LockManager.prefs(activity).getBoolean("lock_enabled", false) || !LockManager.locked)) {
                    continuation.run();
                    return;
                }
                return;
            }
            case 11: {
                ScanDiagnosticsActivity activity = (ScanDiagnosticsActivity) this.first;
                MovementGroup group = (MovementGroup) this.second;
                ArrayList<String> texts = new ArrayList<>();
                for (NameHolder sample : (java.util.List<NameHolder>) group.items) {
                    String text = sample.value;
                    String s = text != null ? text : "";
                    // Null texts become empty strings, and each sample is cut to 8000 characters,
                    // so a 9000-character message is sent as its first 8000. This keeps the share
                    // intent's extras bounded.
                    texts.add(s.length() > 8000 ? s.substring(0, 8000) : s);
                }
                Intent share = new Intent(activity, SenderShareActivity.class);
                share.putExtra("sender", group.key);
                String bank = group.label;
                if (bank != null) share.putExtra("bank", bank);
                share.putStringArrayListExtra("messages", texts);
                // If the share screen cannot be started, a toast is shown instead of crashing.
                try {
                    activity.startActivity(share);
                    return;
                } catch (Exception e) {
                    Log.w("BalanceDiagnostics", "sender chooser failed", e);
                    Toast.makeText(activity, R.string.scan_diag_open_failed, 0).show();
                    return;
                }
            }
            default: {
                SenderShareActivity activity = (SenderShareActivity) this.first;
                CompoundButton checkbox = (CheckBox) this.second;
                // Clicking the row toggles its checkbox, then the activity recomputes its
                // selection state from the new check.
                checkbox.setChecked(!checkbox.isChecked());
                activity.refreshSelectionState();
                return;
            }
        }
    }

    /**
     * The same kinds as dialog buttons and list items. Kind 1 confirms the reset, reading the
     * wipe-cash-notes box at click time; kind 2 turns the cash card on or off through the guarded
     * path. A tapped item of a kind 0 list only informs, and the list stays open.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.actionId) {
            case 1:
                new DialogClickHandler((MainActivity) this.first, ((CheckBox) this.second).isChecked()).onClick(dialog, which);
                return;
            case 2:
                ((MainActivity) this.first).runGuarded((ContextTask) this.second, null);
                return;
            default:
                return;
        }
    }
}
