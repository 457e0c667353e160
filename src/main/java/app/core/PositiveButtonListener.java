/*
 * Apply button of the history screen's account (mode 0) and bank (mode 2) filter dialogs. Once
 * the options are listed (loaded[0]), the checked choices that are still among the options
 * (items: the account keys, or the bank codes mapped to their labels) become the filter, the
 * dialog closes and the history reloads. Before that, the click does nothing.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

import com.solnorel.balance.HistoryActivity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

public final class PositiveButtonListener implements View.OnClickListener {
    public final int mode;
    public final AlertDialog dialog;
    public final HistoryActivity activity;
    public final Object items;
    public final LinkedHashSet selected;
    public final boolean[] loaded;

    public PositiveButtonListener(int mode, AlertDialog dialog, HistoryActivity activity, Object items,
            LinkedHashSet selected, boolean[] loaded) {
        this.mode = mode;
        this.dialog = dialog;
        this.activity = activity;
        this.items = items;
        this.selected = selected;
        this.loaded = loaded;
    }

    @Override
    public void onClick(View v) {
        if (!loaded[0]) return;
        HistoryActivity a = activity;
        Collection options = mode == 0 ? (Collection) items : ((Map) items).keySet();
        LinkedHashSet<String> filter = mode == 0 ? a.accountFilter : a.sourceFilter;
        filter.clear();
        for (Object choice : selected) if (options.contains(choice)) filter.add((String) choice);
        dialog.dismiss();
        a.updateFilterSummary();
        a.reloadHistory();
    }
}
