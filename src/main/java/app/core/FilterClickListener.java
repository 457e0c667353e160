/*
 * Handles a click on an account balance row in one of two ways chosen by the variant. Variant 0
 * opens the balance view's account menu for the row's currency, label and timestamp. Any other
 * value starts HistoryActivity with the row's bank and account as filters.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import com.solnorel.balance.HistoryActivity;

public final class FilterClickListener implements View.OnClickListener {
    public final int variant;
    public final RenderState state;
    public final ValueRecord row;

    public FilterClickListener(RenderState renderState, ValueRecord account, int variant) {
        this.variant = variant;
        this.state = renderState;
        this.row = account;
    }

    @Override
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                RenderState renderState = this.state;
                renderState.activity.balanceView.showAccountMenu(this.row.currency, this.row.label, this.row.timestamp);
                return;
            default:
                RenderState appPrefs = this.state;
                // getClass() throws a NullPointerException here if state is null, before the
                // Intent is built.
                appPrefs.getClass();
                Intent intent = new Intent(appPrefs.activity, HistoryActivity.class);
                ValueRecord account = this.row;
                // The bank label is always passed as bank_filter. account_filter is added only
                // when the account has an identifier, so the extra is absent when the identifier
                // is null.
                intent.putExtra("bank_filter", account.label);
                AccountBalance sqAccount = account.account;
                String accountId = sqAccount.account;
                if (accountId != null) {
                    intent.putExtra("account_filter", accountId);
                }
                appPrefs.activity.startActivity(intent);
                return;
        }
    }
}
