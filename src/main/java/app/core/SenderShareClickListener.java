/*
 * Handles every button on the sender-share screen. The action code given at construction picks the
 * branch in onClick. Action 0 closes the screen and action 1 refreshes the selection state. Action
 * 2 toggles all message checkboxes. Action 3 copies a report to the clipboard, and any other code
 * sends the report by mail or through the share sheet. Every branch reads and changes state held
 * on the SenderShareActivity, so the listener keeps no state of its own beyond the action code.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.solnorel.balance.R;
import com.solnorel.balance.SenderShareActivity;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * One instance is made per button; action stays fixed and activity is the screen whose fields and
 * helpers each branch uses.
 */
public final class SenderShareClickListener implements View.OnClickListener {
    public final int action;
    public final SenderShareActivity activity;

    public SenderShareClickListener(SenderShareActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            // Action 0 closes the screen without copying or sending anything.
            case 0: {
                activity.finish();
                return;
            }
            case 1: {
                activity.refreshSelectionState();
                return;
            }
            case 2: {
                // The shared allChecked flag is flipped first and then pushed onto every box, so a
                // mixed selection becomes uniform after one press.
                activity.allChecked = !activity.allChecked;
                Iterator<?> iterator = activity.messageBoxes.iterator();
                while (iterator.hasNext()) {
                    Object box = iterator.next();
                    ((CheckBox) box).setChecked(activity.allChecked);
                }
                // The label then offers the opposite choice: once everything is checked it offers
                // select-none, otherwise select-all.
                activity.selectAllButton.setText(activity.getString(activity.allChecked ? R.string.sender_share_select_none : R.string.sender_share_select_all));
                activity.refreshSelectionState();
                return;
            }
            case 3: {
                Handler main = SenderShareActivity.MAIN_HANDLER;
                // Checks run in order: with no issue checked the issue prompt wins even if no
                // messages are checked, and the pick-one prompt shows only when an issue is
                // checked but no message is. A message id of 0 means both checks passed.
                boolean empty = activity.getCheckedIssues().isEmpty();
                int checkedMessages = activity.getCheckedMessages().size();
                int message = empty ? R.string.sender_share_pick_issue : checkedMessages == 0 ? R.string.sender_share_pick_one : 0;
                if (message != 0) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    // Zeroing the count keeps the copied toast below from also showing after a
                    // validation prompt.
                    checkedMessages = 0;
                } else {
                    String report = activity.buildReport();
                    // The count shown in the copied toast is read again after the report has been
                    // built.
                    checkedMessages = activity.getCheckedMessages().size();
                    ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (manager == null) {
                        // Nothing was copied, so the copied toast below stays away.
                        checkedMessages = 0;
                    } else {
                        // The clip is labelled with the sender address and carries the whole
                        // report text.
                        ClipData clipData = android.content.ClipData.newPlainText(activity.senderAddress, report);
                        // On API 33 and later the clip description is flagged sensitive through
                        // the platform extra.
                        if (android.os.Build.VERSION.SDK_INT >= 33) {
                            PersistableBundle persistableBundle = new PersistableBundle();
                            persistableBundle.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                            clipData.getDescription().setExtras(persistableBundle);
                        }
                        manager.setPrimaryClip(clipData);
                        // Any task left from an earlier copy is removed first, so at most one
                        // DeferredTask is pending in activity.clipboardClearTask. The new task gets the
                        // clipboard manager and this report and runs on the main handler 15
                        // seconds after the latest copy.
                        DeferredTask deferredTask = activity.clipboardClearTask;
                        if (deferredTask != null) {
                            main.removeCallbacks(deferredTask);
                        }
                        DeferredTask clearTask = new DeferredTask(activity, manager, report, 7);
                        activity.clipboardClearTask = clearTask;
                        main.postDelayed(clearTask, 15000L);
                    }
                }
                if (checkedMessages > 0) {
                    Toast.makeText(activity, activity.getString(R.string.sender_share_copied, checkedMessages), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Any other action code sends the report and applies the same two checks as the copy
            // action, stopping at the first prompt.
            default: {
                boolean empty = activity.getCheckedIssues().isEmpty();
                int checkedMessages = activity.getCheckedMessages().size();
                int message = empty ? R.string.sender_share_pick_issue : checkedMessages == 0 ? R.string.sender_share_pick_one : 0;
                if (message != 0) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                String report = activity.buildReport();
                String access = activity.senderAddress;
                Pattern pattern = SmsParser.pattern;
                String concat = HistoryViews.concat("Balance: unrecognized bank SMS sender ", access);
                try {
                    // Subject and body go both into the mailto query, percent-encoded with
                    // Uri.encode, and into the standard extras, so a mail app reading either
                    // source gets them.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example?subject=" + Uri.encode(concat) + "&body=" + Uri.encode(report)));
                    intent.putExtra(Intent.EXTRA_SUBJECT, concat);
                    intent.putExtra(Intent.EXTRA_TEXT, report);
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sender_share_send_via)));
                    return;
                } catch (Exception ignored) {
                    Log.w("SenderShare", "no mail app; falling back to the share sheet");
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, concat);
                        intent.putExtra(Intent.EXTRA_TEXT, report);
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sender_share_send_via)));
                        return;
                    } catch (Exception ignored2) {
                        Log.w("SenderShare", "no share target at all");
                        return;
                    }
                }
            }
        }
    }
}
