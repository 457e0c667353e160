/*
 * Spinner selection listener: a chosen position picks a stale-day count from the supplied array,
 * which is saved to preferences before the activity and widgets redraw.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.MainActivity;

public final class StaleDaysListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final int[] values;

    public StaleDaysListener(MainActivity activity, int[] values) { this.activity = activity; this.values = values; }

    // Stores the selected stale-day threshold and refreshes the balance view and widgets when it changes.
    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Clamping means an out-of-range position reads the last value, e.g. position 5 with three
        // values gives values[2].
        int days = values[Math.min(position, values.length - 1)];
        // An unchanged selection exits early, avoiding a redundant write and refresh.
        if (days == CashLock.getStaleDays(activity)) return;
        // Negative values are stored as 0.
        activity.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE)
                .edit().putInt("stale_days", Math.max(0, days)).apply();
        activity.balanceView.invalidate();
        if (activity.balanceController != null) activity.balanceController.updateContent();
        BalanceWidgetProvider.update(activity);
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {}
}
