/*
 * Handles the confirm button of two kinds of activity dialogs, with first and second holding
 * kind-specific objects. Kind 0 runs a Runnable only after a supplier-based check through
 * UiFactory.passes succeeds. Other kinds read a currency choice from a spinner and text field on
 * the MainActivity and store a custom currency. When the stored value changes, the balance view,
 * dashboard and home-screen widgets are refreshed.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.MainActivity;

import java.util.function.BooleanSupplier;

public final class ActionDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Object first;
    public final Object second;

    public ActionDialogClickListener(Activity activity, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                // For kind 0, first must be a BooleanSupplier and second a Runnable; the action is
                // dropped silently when the check fails.
                BooleanSupplier supplier = (BooleanSupplier) first;
                Runnable action = (Runnable) second;
                if (UiFactory.passes(activity, supplier)) {
                    action.run();
                }
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) activity;
                AdapterView spinner = (Spinner) first;
                EditText customField = (EditText) second;
                // Only the spinner item at position 2 reads the custom field; other positions
                // change nothing here.
                if (spinner.getSelectedItemPosition() == 2) {
                    String code = customField.getText().toString().trim();
                    // Blank or whitespace-only input is ignored; input " eur " is stored as
                    // "custom:eur".
                    if (!code.isEmpty()) {
                        String currency = "custom:".concat(code);
                        // When the value equals the current currency, nothing is written and no
                        // refresh happens.
                        if (!currency.equals(CurrencyPrefs.readCurrency(mainActivity))) {
                            mainActivity.getSharedPreferences("balance_currency", 0).edit().putString("currency", currency).apply();
                            View balanceView = mainActivity.balanceView;
                            // The view and controller may be null and are then skipped, but
                            // widgets are always updated after a change.
                            if (balanceView != null) {
                                balanceView.invalidate();
                            }
                            RenderState controller = mainActivity.balanceController;
                            if (controller != null) {
                                controller.updateContent();
                            }
                            BalanceWidgetProvider.update(mainActivity);
                        }
                    }
                }
                return;
            }
        }
    }
}
