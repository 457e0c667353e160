/*
 * Reacts to the currency spinner. Position 2 reveals the custom field and its label. Any other
 * position hides them and selects a currency code: rial for position 1 and toman otherwise.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.MainActivity;

public final class CurrencySpinnerListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity; public final EditText customField; public final TextView customLabel;
    public CurrencySpinnerListener(MainActivity activity, EditText customField, TextView customLabel) {
        this.activity = activity; this.customField = customField; this.customLabel = customLabel;
    }
    @Override public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int visibility = position == 2 ? View.VISIBLE : View.GONE;
        customField.setVisibility(visibility);
        customLabel.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
        // Position 2 only toggles visibility and stores nothing.
        if (position != 2) {
            String code = position == 1 ? "rial" : "toman";
            // The preference is written only when the code differs from CurrencyPrefs.readCurrency,
            // so reselecting the current currency redraws nothing. On a change, the balance view,
            // the controller content and every widget are refreshed, and null views are skipped.
            if (!code.equals(CurrencyPrefs.readCurrency(activity))) {
                activity.getSharedPreferences("balance_currency", 0).edit()
                        .putString("currency", code).apply();
                View balanceView = activity.balanceView; if (balanceView != null) balanceView.invalidate();
                RenderState controller = activity.balanceController;
                if (controller != null) controller.updateContent();
                BalanceWidgetProvider.update(activity);
            }
        }
    }
    @Override public final void onNothingSelected(AdapterView<?> parent) {
    }
}
