/*
 * Turns a sort dialog choice into a sort mode. Index 0 gives 2 when netVsPerson is set, otherwise
 * 1; any other index gives 4 when the secondary column is selected, otherwise 3. The mode is
 * stored as "sort_mode" in private preferences with an asynchronous apply, and then the view
 * redraws. The balance controller refreshes its content only when it exists.
 */
package app.core;

import android.content.DialogInterface;

import com.solnorel.balance.MainActivity;

public final class SortModeDialogListener implements DialogInterface.OnClickListener {
    public final BalanceView host;
    public final boolean isNetVsPerson;
    public final boolean selectedColumnIsSecondary;

    public SortModeDialogListener(BalanceView host, boolean isNetVsPerson, boolean selectedColumnIsSecondary) {
        this.host = host;
        this.isNetVsPerson = isNetVsPerson;
        this.selectedColumnIsSecondary = selectedColumnIsSecondary;
    }
    @Override
    public final void onClick(DialogInterface dialog, int index) {
        final boolean netVsPerson = isNetVsPerson;
        final boolean isSecondarySelected = selectedColumnIsSecondary;
        final MainActivity activity = host.activity;
        if (index == 0) {
            host.sortMode = netVsPerson ? 2 : 1;
        } else {
            host.sortMode = isSecondarySelected ? 4 : 3;
        }
        int sortMode = host.sortMode;
        boolean storeEnabled = BalanceStore.enabled;
        activity.getSharedPreferences("balance_preferences", 0).edit().putInt("sort_mode", sortMode).apply();
        host.invalidate();
        RenderState controller = activity.balanceController;
        if (controller != null) {
            controller.updateContent();
        }
    }
}
