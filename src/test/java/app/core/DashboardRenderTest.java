/*
 * The dashboard's rendering of balances: the total card sums the accounts, the bank list has one
 * row per account, and with balances masked no amount is drawn.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class DashboardRenderTest {
    MainActivity activity;

    @Before
    public void setUp() {
        // The activity is built but not set up, so the test assigns the view model and controller
        // itself before any rendering.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.balanceView = new BalanceView(activity);
        activity.balanceController = new RenderState(activity, activity);
        long now = System.currentTimeMillis();
        LinkedHashMap accounts = new LinkedHashMap();
        accounts.put("Mellat|1234", new AccountBalance("Mellat", 1500000, now, null, "1234"));
        accounts.put("Melli|99", new AccountBalance("Melli", 2500000, now, null, "99"));
        // Two accounts keyed as bank|account with balances of 1,500,000 and 2,500,000 and the
        // current time, so neither is old.
        activity.balanceView.setData(activity, "ok", accounts);
    }

    /**
     * Collects the text of every TextView in the tree, depth first in child order, so assertions
     * can look for a drawn string anywhere under the given view.
     */
    static void texts(View view, ArrayList<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void showsTotalAndOneRowPerAccount() {
        // The total is the sum of the two accounts: 1,500,000 + 2,500,000 = 4,000,000.
        assertEquals(BigInteger.valueOf(4000000), activity.balanceView.totalBalance);
        assertEquals(2, activity.balanceView.buildRows().size());
        // The bank list gets exactly one child view per account row.
        ViewGroup list = activity.balanceController.findViewById(R.id.dashboard_bank_list);
        assertEquals(2, list.getChildCount());
        ArrayList<String> shown = new ArrayList<>();
        texts(activity.balanceController, shown);
        // The total and one account amount are matched in their formatted form, just as they are
        // drawn.
        assertTrue(shown.contains(activity.balanceView.totalBalanceText()));
        assertTrue(shown.contains(CurrencyPrefs.formatAmount(activity, 1500000L)));
    }

    @Test
    public void maskedBalancesShowNoAmount() {
        // updateContent redraws the controller after the flag changes, so the text gathered next
        // reflects the masked state.
        activity.balanceView.balancesHidden = true;
        activity.balanceController.updateContent();
        ArrayList<String> shown = new ArrayList<>();
        texts(activity.balanceController, shown);
        assertFalse(shown.contains(activity.balanceView.totalBalanceText()));
        assertFalse(shown.contains(CurrencyPrefs.formatAmount(activity, 1500000L)));
        // The mask string appears in place of the hidden total and amounts.
        assertTrue(shown.contains("••••••"));
    }
}
