/*
 * Clear button of the history screen's account (mode 0) and bank (mode 1) filter dialogs: the
 * filter is emptied, so every account or bank shows again, the dialog closes and the history
 * reloads.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

import com.solnorel.balance.HistoryActivity;

public final class NeutralButtonListener implements View.OnClickListener {
    public final HistoryActivity activity;
    public final boolean[] loaded;
    public final AlertDialog dialog;
    public final int mode;

    public NeutralButtonListener(HistoryActivity activity, boolean[] loaded, AlertDialog dialog, int mode) {
        this.activity = activity;
        this.loaded = loaded;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        HistoryActivity a = activity;
        if (mode == 0) a.accountFilter.clear();
        else a.sourceFilter.clear();
        dialog.dismiss();
        a.updateFilterSummary();
        a.reloadHistory();
    }
}
