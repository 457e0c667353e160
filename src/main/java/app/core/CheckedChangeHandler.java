/*
 * Checkbox listener whose mode picks the preference it saves. Mode 0 saves expand_all_history from
 * AboutActivity. Any other mode saves show_commitments and refreshes MainActivity's balance and
 * dashboard views. apply writes the preference asynchronously.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.solnorel.balance.AboutActivity;
import com.solnorel.balance.MainActivity;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Activity activity;

    public CheckedChangeHandler(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
            case 0:
                ((AboutActivity) activity).getSharedPreferences("balance_preferences", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("expand_all_history", isChecked)
                        .apply();
                break;
            default:
                // Every mode other than 0 requires the activity to be a MainActivity.
                MainActivity a = (MainActivity) activity;
                a.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("show_commitments", isChecked)
                        .apply();
                BalanceView v = a.balanceView;
                if (v != null) {
                    v.updatePermissionState();
                }
                View view = a.balanceView;
                if (view != null) {
                    view.invalidate();
                }
                RenderState controller = a.balanceController;
                // The dashboard is updated only while the activity is resumed, whereas the balance
                // view is refreshed whenever it exists.
                if (controller != null && a.resumed) {
                    controller.updateContent();
                }
        }
    }
}
