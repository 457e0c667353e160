/*
 * Runs history-screen actions chosen by mode, usually posted or attached as a button action. These
 * include conditional reloads, range presets and direction filters. Other modes open the
 * custom-range dialog or toggle the source filter. The bank and account filter dialogs fill their
 * options from the cached load, or from a background UiUpdateTask when no cache exists. Any other
 * mode refreshes the status controller.
 */
package app.core;

import android.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class HistoryTask implements Runnable {
    public final int mode;
    public final HistoryActivity activity;
    public HistoryTask(HistoryActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public void run() {
        int mode = this.mode; HistoryActivity a = this.activity;
        switch (mode) {
            case 0: { if (a.needsReload) a.reloadHistory(); return; }
            // Loading only starts while loadingEnabled is set, and false is passed as the last
            // argument.
            case 1: { if (a.loadingEnabled) a.startLoad(a.loadRequest, a.getApplicationContext(), false); return; }
            // Modes 2 to 5 map to presets 0 to 3, and modes 9 to 11 further down map to directions
            // 0, 1 and -1.
            case 2: { a.setRangePreset(0); return; }
            case 3: { a.setRangePreset(1); return; }
            case 4: { a.setRangePreset(2); return; }
            case 5: { a.setRangePreset(3); return; }
            case 6: {
            // The picker is seeded with the current filter bounds, which must be JalaliDate
            // values or null.
            DateRangeCalendar picker = new DateRangeCalendar(a, a.useJalali, (JalaliDate) a.dateFilter.data, (JalaliDate) a.dateFilter.owner, null, new DateChangeListener(a, 1));
            AlertDialog dialog = new AlertDialog.Builder(a)
                    .setTitle(a.getString(R.string.history_filter_custom_range_title)).setView(picker.buildLayout())
                    .setNegativeButton(a.getString(R.string.lock_cancel), null)
                    .setPositiveButton(a.getString(R.string.history_filter_apply), null).create();
            // Both buttons get null listeners here. The dialog, activity and picker are handed to
            // FilterDialogShowListener, which runs when the dialog is shown.
            dialog.setOnShowListener(new FilterDialogShowListener(0, dialog, a, picker)); a.showDialog(dialog); return;
        }
            case 7: {
            // If all sources were shown, the source filter becomes just "Cash"; otherwise it ends
            // up empty, showing all. Either way the account filter and filterSelection are reset
            // before the views, summary and history refresh.
            boolean allSelected = a.showsAllSources(); a.sourceFilter.clear(); if (allSelected) a.sourceFilter.add("Cash");
            a.accountFilter.clear(); a.filterSelection = null; a.updateFilterSummary(); a.reloadHistory(); return;
        }
            case 8: {
            final LinkedHashSet<String> tempBanks = new LinkedHashSet<>(); final LinkedHashMap<String, String> tempLabels = new LinkedHashMap<>();
            // A one-element array lets the show listener and the background task share and update
            // the same flag.
            final boolean[] bankScanStarted = {false};
            LinearLayout content = HistoryViews.createLayout(a, LinearLayout.VERTICAL);
            // Option list height is capped at 300 dp, with scrolling beyond that.
            content.setPadding(a.dp(20), a.dp(8), a.dp(20), 0); final ScrollView scroll = new MaxHeightScrollView(a, a.dp(300));
            final LinearLayout wrap = HistoryViews.createLayout(a, LinearLayout.VERTICAL); scroll.addView(wrap, new FrameLayout.LayoutParams(-1, -2));
            content.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            AlertDialog dialog = new AlertDialog.Builder(a).setTitle(R.string.history_filter_banks_title).setView(content)
                    .setPositiveButton(R.string.history_filter_apply, null).setNegativeButton(R.string.lock_cancel, null)
                    .setNeutralButton(R.string.history_filter_banks_clear, null).create();
            dialog.setOnShowListener(new SelectionDialogShowListener(1, dialog, a, tempLabels, tempBanks, bankScanStarted));
            // With a cached load, the options are filled at once and the scan is marked started.
            // Otherwise a loading label is shown, and after the dialog opens a UiUpdateTask thread
            // fills the same wrap.
            LoadResult cachedBankEntries = a.cachedTotals;
            if (cachedBankEntries != null) {
                a.fillBankOptions(cachedBankEntries, tempBanks, tempLabels, wrap);
                bankScanStarted[0] = true;
            } else { HistoryViews.addSized(-1, -2, wrap, a.createLabel(a.getString(R.string.history_stage_loading), 14, a.textColor, null)); }
            a.showDialog(dialog);
            if (cachedBankEntries == null) new Thread(new UiUpdateTask(a, dialog, tempBanks, tempLabels, wrap, bankScanStarted, 1)).start();
            return; }
            case 9: { a.setDirectionFilter(0); return; }
            case 10: { a.setDirectionFilter(1); return; }
            case 11: { a.setDirectionFilter(-1); return; }
            case 12: {
            final LinkedHashSet<String> tempAccounts = new LinkedHashSet<>(); final ArrayList<String> labels = new ArrayList<>();
            final boolean[] dialogScanStarted = {false};
            LinearLayout content = HistoryViews.createLayout(a, LinearLayout.VERTICAL);
            content.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
            final ScrollView scroll = new MaxHeightScrollView(a, a.dp(300));
            final LinearLayout wrap = HistoryViews.createLayout(a, LinearLayout.VERTICAL); scroll.addView(wrap, new FrameLayout.LayoutParams(-1, -2));
            content.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            AlertDialog dialog = new AlertDialog.Builder(a).setTitle(R.string.history_filter_accounts_title).setView(content)
                    .setPositiveButton(R.string.history_filter_apply, null).setNegativeButton(R.string.lock_cancel, null)
                    .setNeutralButton(R.string.history_filter_accounts_clear, null).create();
            dialog.setOnShowListener(new SelectionDialogShowListener(0, dialog, a, labels, tempAccounts, dialogScanStarted));
            LoadResult cachedAccountEntries = a.cachedTotals;
            if (cachedAccountEntries != null) {
                // The cached load's host is used as the account entry list, so it must be an
                // ArrayList.
                a.fillAccountOptions((ArrayList) cachedAccountEntries.primary, tempAccounts, labels, wrap);
                dialogScanStarted[0] = true;
            } else { HistoryViews.addSized(-1, -2, wrap, a.createLabel(a.getString(R.string.history_stage_loading), 14, a.textColor, null)); }
            a.showDialog(dialog);
            if (cachedAccountEntries == null) new Thread(new UiUpdateTask(a, dialog, tempAccounts, labels, wrap, dialogScanStarted, 0)).start();
            return; }
            // Any mode not listed above refreshes the status controller.
            default: { a.statusController.refresh(); return; }
        }
    }
}
