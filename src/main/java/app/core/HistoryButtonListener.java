/*
 * Routes clicks from the history screen's buttons to one of six behaviors, picked by the action
 * index fixed at construction: clearing the search, closing the screen, starting a CSV export,
 * toggling a panel, explaining unaccounted amounts, or opening a tag filter dialog. Every branch
 * reads or changes state on the shared HistoryActivity instance. The two dialog branches display
 * through the activity's presentDialog instead of calling show themselves.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Click handler for HistoryActivity's buttons; {@code action} selects which one.
 */
public final class HistoryButtonListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; 0 to 4 name specific buttons, and any other value falls
     * through to the tag filter dialog.
     */
    public final int action;
    public final HistoryActivity activity;

    public HistoryButtonListener(HistoryActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // refreshResults is called explicitly after clearing, so the list is rebuilt for
                // the empty search.
                activity.searchInput.setText("");
                activity.render();
                return;
            case 1:
                activity.finish();
                return;
            case 2:
                // CSV export through the system document picker.
                // A second tap while an export is still running does nothing.
                if (!activity.exportInProgress) {
                    // Marks that an external activity is about to cover this screen and records
                    // when it started. The catch clears the mark again when the picker cannot be
                    // launched, so a failed start does not leave it set.
                    LockManager.awaitingPicker = true;
                    LockManager.pickerStartedAt = SystemClock.elapsedRealtime();
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/csv");
                    // The suggested file name is formatted with the US locale, so the timestamp
                    // digits stay ASCII whatever the device language.
                    intent.putExtra(Intent.EXTRA_TITLE, "balance-transactions-" +
                            new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".csv");
                    try {
                        // The chosen document comes back through the activity's onActivityResult
                        // under request code 31.
                        activity.startActivityForResult(intent, 31);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        LockManager.clearPicker();
                        Toast.makeText(activity, activity.getString(R.string.history_export_failed), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case 3:
                // Nothing happens until the activity is ready and cash entries are enabled. Only
                // then, and only when no entry dialog is open or loading, is the cash-entry
                // dialog opened.
                if (!activity.isReady()) {
                    return;
                }
                if (!AccountKeys.isEnabled(activity)) {
                    return;
                }
                if (!activity.historyDialogs.isShowing()) {
                    activity.historyDialogs.showIfNeeded();
                    return;
                }
                return;
            case 4:
                // Explains the unaccounted amounts, listing every known snapshot with its date range.
                ArrayList snapshots = new ArrayList();
                // Collects the credits from every loaded history page into one list, then orders
                // that list with SnapshotTimeComparator.
                Iterator<HistoryPage> it = this.activity.historyPages.values().iterator();
                while (it.hasNext()) {
                    snapshots.addAll(it.next().credits);
                }
                snapshots.sort(new SnapshotTimeComparator(15));
                StringBuilder sb = new StringBuilder();
                sb.append(this.activity.getString(R.string.residual_explainer_body));
                sb.append("\n\n");
                // The count line uses localized digits when the UI is Persian and plain digits
                // otherwise.
                sb.append(UiFactory.isPersian(this.activity)
                        ? "\u062a\u0639\u062f\u0627\u062f \u0627\u062e\u062a\u0644\u0627\u0641\u200c\u0647\u0627\u06cc \u0645\u0648\u062c\u0648\u062f\u06cc: "
                        + HistoryActivity.localizeNumber(this.activity.unaccountedCount)
                        : "Unaccounted amounts: " + this.activity.unaccountedCount);
                Iterator it2 = snapshots.iterator();
                while (it2.hasNext()) {
                    BalanceSnapshot balanceSnapshot = (BalanceSnapshot) it2.next();
                    sb.append("\n\n• ");
                    String bankId = balanceSnapshot.bank;
                    String label = balanceSnapshot.account;
                    sb.append(AmountFormatter.bankDisplayName(this.activity, bankId));
                    // A null label adds nothing; any other label is prefixed by a space and has
                    // its digits localized in a Persian UI.
                    sb.append(label == null ? "" : " " + (UiFactory.isPersian(this.activity) ? HistoryActivity.localizeDigits(label) : label));
                    sb.append(" — ");
                    sb.append(this.activity.amountText(balanceSnapshot.amount));
                    sb.append(" (");
                    // Each bound string is split into year, month and day parts. These are
                    // converted by JalaliDate.ofDate with the activity's calendar settings and
                    // formatted for the current language.
                    int[] startParts = HistoryActivity.dateParts(balanceSnapshot.fromDate);
                    sb.append(DateRangeCalendar.formatDate(JalaliDate.ofDate(startParts[0], startParts[1], startParts[2], this.activity.calendarSettings), this.activity.calendarSettings, UiFactory.isPersian(this.activity)));
                    sb.append(" → ");
                    int[] endParts = HistoryActivity.dateParts(balanceSnapshot.toDate);
                    sb.append(DateRangeCalendar.formatDate(JalaliDate.ofDate(endParts[0], endParts[1], endParts[2], this.activity.calendarSettings), this.activity.calendarSettings, UiFactory.isPersian(this.activity)));
                    sb.append(")");
                }
                // Appends a hint to open the relevant days when the count exceeds what the pages
                // listed. For example, five unaccounted amounts but only three snapshots triggers
                // the hint.
                if (this.activity.unaccountedCount > snapshots.size()) {
                    sb.append("\n\n");
                    sb.append(UiFactory.isPersian(this.activity)
                            ? "\u0628\u0631\u0627\u06cc \u062f\u06cc\u062f\u0646 \u0633\u0627\u06cc\u0631 \u0627\u062e\u062a\u0644\u0627\u0641\u200c\u0647\u0627\u06cc \u0645\u0648\u062c\u0648\u062f\u06cc\u060c \u0631\u0648\u0632\u0647\u0627\u06cc \u0645\u0631\u0628\u0648\u0637 \u0631\u0627 \u062f\u0631 \u062a\u0627\u0631\u06cc\u062e\u0686\u0647 \u0628\u0627\u0632 \u06a9\u0646\u06cc\u062f."
                            : "Open the relevant history days to see the other details.");
                }
                this.activity.showDialog(new android.app.AlertDialog.Builder(this.activity).setTitle(R.string.residual_explainer_title).setMessage(sb.toString()).setPositiveButton(android.R.string.ok, null).create());
                return;
            default:
                // Tag filter picker; the tag choices are loaded on a background thread when not yet cached.
                // The same set is handed to the show listener and to whichever path fills the
                // choices, either directly below or through the background task.
                LinkedHashSet selectedTags = new LinkedHashSet<>();
                LinearLayout layout = HistoryViews.createLayout(activity, LinearLayout.VERTICAL);
                layout.setPadding(activity.dp(20.0f), activity.dp(8.0f), activity.dp(20.0f), 0);
                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity).setTitle(R.string.history_filter_tags_title).setView(layout).setPositiveButton(R.string.history_filter_apply, null).setNegativeButton(R.string.lock_cancel, null).setNeutralButton(R.string.history_filter_tags_clear, null).create();
                dialog.setOnShowListener(new FilterDialogShowListener(1, dialog, activity, selectedTags));
                // The dialog is presented before its choices exist. With no cached tagChoices, a
                // loading line fills the layout while a named thread loads them, and that thread
                // receives the application context rather than the activity.
                activity.showDialog(dialog);
                ArrayList tagChoices = activity.tagChoices;
                if (tagChoices != null) {
                    activity.showTagChoices(layout, tagChoices, selectedTags, dialog);
                } else {
                    layout.addView(activity.createLabel(activity.getString(R.string.history_stage_loading), 14.0f, activity.secondaryTextColor, null), new LinearLayout.LayoutParams(-1, -2));
                    Context applicationContext = activity.getApplicationContext();
                    new Thread(new HistoryBackgroundTask(activity, applicationContext, dialog, layout, selectedTags, 3), "history-tag-choices").start();
                }
                return;
        }
    }
}
