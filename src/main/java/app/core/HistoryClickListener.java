/*
 * Handles several click targets on the history screen, choosing behaviour by mode. Mode 0 replaces
 * the selected codes and reloads. Mode 1 dismisses a dialog and starts a background annotation
 * load when the loader allows it. Mode 2 shows a list of saved ranges, and any other mode applies
 * the bounds of a DateRangeCalendar as the date filter.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.util.LinkedHashSet;
import java.util.List;

public final class HistoryClickListener implements View.OnClickListener {
    public final int mode;
    public final HistoryActivity activity; public final Object data; public final Object dialog;
    public HistoryClickListener(HistoryActivity a, AlertDialog dialog, LedgerEntry data) { mode = 1; this.activity = a; this.dialog = dialog; this.data = data; }
    /**
     * The title is kept in the dialog field, and mode 2 casts it back to String.
     */
    public HistoryClickListener(HistoryActivity a, List saved, String title) { mode = 2; activity = a; data = saved; dialog = title; }
    public HistoryClickListener(int mode, AlertDialog dialog, HistoryActivity activity, Object data) { this.mode = mode; this.activity = activity; this.data = data; this.dialog = dialog; }
    @Override public void onClick(View v) {
        switch (mode) {
            case 0: {
            HistoryActivity activity = this.activity; LinkedHashSet<String> codes = (LinkedHashSet<String>) this.data; AlertDialog dialog = (AlertDialog) this.dialog;
            // The selection is replaced wholesale before the dialog closes, then the summary and
            // the reload both read the new set.
            activity.selectedCodes.clear(); activity.selectedCodes.addAll(codes); dialog.dismiss(); activity.updateFilterSummary(); activity.reloadHistory();
            return;
        }
            case 1: { HistoryActivity a = activity; AlertDialog dialog = (AlertDialog) this.dialog; LedgerEntry entry = (LedgerEntry) this.data;
            dialog.dismiss();
            HistoryDialogController loader = a.annotationLoader;
            // The loading flag and a bumped generation are set on this thread before the worker
            // starts, and that generation is handed to the ActionRunnable (kind 0).
            if (!loader.isShowing() && loader.canShowDialog()) {
                loader.dismissed = true;
                int generation = ++loader.generation;
                Context appContext = loader.activity.getApplicationContext();
                new Thread(new ActionRunnable(loader, appContext, entry, generation, 0), "cash-load-annotations").start();
            }
            return; }
            case 2: { HistoryActivity a = activity; List items = (List) this.data;
            // Nothing is shown while the activity is not resumed or the session is locked.
            if (a.resumed && !LockManager.locked) {
                String[] labels = getStrings(a, items);
                AlertDialog okDialog = new AlertDialog.Builder(a).setTitle((String) this.dialog).setItems(labels, new DialogClickListener(a, items, 0)).setPositiveButton(android.R.string.ok, null).create(); a.showDialog(okDialog);
            }
            return; }
            default: {
            HistoryActivity a = activity; DateRangeCalendar picker = (DateRangeCalendar) this.data; AlertDialog dialog = (AlertDialog) this.dialog;
            // If both picker bounds are null, the filter becomes ProgressReporter.EMPTY.
            // Otherwise a new filter keeps the current index and uses type 4 with the two bounds.
            a.dateFilter = (picker.bounds[0] == null && picker.bounds[1] == null) ? ProgressReporter.EMPTY : new ProgressReporter(a.dateFilter.index, 4, picker.bounds[0], picker.bounds[1]); dialog.dismiss(); a.reloadHistory();
            return; }
        }
    }

    /**
     * Builds one label per saved range from its formatted start and end days. Every item must be a
     * BalanceSnapshot.
     */
    private String[] getStrings(HistoryActivity a, List items) {
        final String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) { BalanceSnapshot item = (BalanceSnapshot) items.get(i); labels[i] = a.getString(R.string.residual_saved_zamin_range, UiFactory.formatDateTime(a, item.fromDate), UiFactory.formatDateTime(a, item.toDate)); }
        return labels;
    }
}
