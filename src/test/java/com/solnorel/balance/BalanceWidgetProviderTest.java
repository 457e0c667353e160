/*
 * Drives the home-screen balance widget under Robolectric. Each test saves two accounts through
 * CashLock and creates a BalanceWidgetProvider widget on the shadow AppWidgetManager. It then
 * reads the inflated view for the summed total, the lock message, the widget theme's text colour,
 * or a redraw after cash is counted. Row contents are checked on a separately built
 * BalanceViewsFactory, not on the widget view. Preferences are written with commit() before the
 * widget is created, so they are already stored when it is first drawn.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.core.AccountBalance;
import app.core.ActionRunnable2;
import app.core.BalanceViewsFactory;
import app.core.CashLock;
import app.core.CurrencyPrefs;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BalanceWidgetProviderTest {
    /**
     * The same application context serves the saved data, the preferences and the widget manager,
     * so they all see one store.
     */
    Context context = RuntimeEnvironment.getApplication();

    /**
     * Stores two accounts keyed by CashLock.accountKey of bank and account suffix. A LinkedHashMap
     * keeps insertion order, and both balances carry the current time.
     */
    void saveTwoAccounts() {
        LinkedHashMap<String, AccountBalance> balances = new LinkedHashMap<>();
        balances.put(CashLock.accountKey("Mellat", "4512"), new AccountBalance("Mellat", 39_670_000L, System.currentTimeMillis(), "+983000505", "4512"));
        balances.put(CashLock.accountKey("Saderat", "0215"), new AccountBalance("Saderat", 12_300_000L, System.currentTimeMillis(), "+98200052", "0215"));
        CashLock.saveBalances(context, balances);
    }

    @Test
    public void updateShowsTheTotalAndOneRowPerAccount() {
        saveTwoAccounts();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(BalanceWidgetProvider.class, R.layout.widget_balance);
        View widget = widgets.getViewFor(id);
        // The total is the sum of both saved balances, 39,670,000 + 12,300,000 = 51,970,000,
        // formatted the way CurrencyPrefs formats amounts.
        assertEquals(CurrencyPrefs.formatAmount(context, 51_970_000L),
                ((TextView) widget.findViewById(R.id.widget_total)).getText().toString());
        BalanceViewsFactory rows = new BalanceViewsFactory(context);
        // The factory is filled only by onDataSetChanged, so getCount before this call is not what
        // is asserted here.
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        View first = rows.getViewAt(0).apply(context, new FrameLayout(context));
        View second = rows.getViewAt(1).apply(context, new FrameLayout(context));
        // Both amounts are joined and searched with contains, so the check holds whichever order
        // the two rows come in.
        String amounts = ((TextView) first.findViewById(R.id.bank_amount)).getText() + " "
                + ((TextView) second.findViewById(R.id.bank_amount)).getText();
        assertTrue(amounts, amounts.contains(CurrencyPrefs.formatAmount(context, 39_670_000L)));
        assertTrue(amounts, amounts.contains(CurrencyPrefs.formatAmount(context, 12_300_000L)));
    }

    @Test
    public void lockedWidgetShowsNoBalance() {
        saveTwoAccounts();
        // Setting lock_enabled before creating the widget means the very first draw is already the
        // locked one.
        context.getSharedPreferences("balance_preferences", 0).edit().putBoolean("lock_enabled", true).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        View widget = widgets.getViewFor(widgets.createWidget(BalanceWidgetProvider.class, R.layout.widget_balance));
        assertNotNull(widget.findViewById(R.id.widget_locked_msg));
        // Even with two accounts saved, the service hands out no balances while the lock is on.
        assertEquals(0, BalanceWidgetService.getVisibleBalances(context).size());
    }

    // Widget theme dark under a light app theme: the dark background gets the dark theme's light text.
    @Test
    public void theWidgetsColoursFollowTheWidgetTheme() {
        saveTwoAccounts();
        context.getSharedPreferences("balance_theme", 0).edit().putString("theme", "light").putString("widget_theme", "dark").commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        View widget = widgets.getViewFor(widgets.createWidget(BalanceWidgetProvider.class, R.layout.widget_balance));
        assertEquals(0xFFECECEC,
                ((TextView) widget.findViewById(R.id.widget_total)).getCurrentTextColor());
    }

    // Counting the cash while the main screen runs redraws the widget with the cash in its total.
    @Test
    public void aCashChangeRedrawsTheWidget() throws Exception {
        saveTwoAccounts();
        context.getSharedPreferences("balance_preferences", 0).edit().putBoolean("cash_enabled", true)
                .putBoolean("onboarding_seen", true).commit();
        // The main activity runs so that a cash change has a live screen to pass through while the
        // widget waits for the redraw.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        TextView total = (TextView) widgets.getViewFor(widgets.createWidget(BalanceWidgetProvider.class, R.layout.widget_balance))
                .findViewById(R.id.widget_total);
        // The expected total is the two accounts plus 1,000,000 of cash: 51,970,000 + 1,000,000 =
        // 52,970,000.
        new ActionRunnable2(context, 1_000_000L, 10).run();
        String expected = CurrencyPrefs.formatAmount(context, 52_970_000L);
        // The redraw lands later, so this polls up to 200 times, 25 ms apart (about 5 s), idling
        // the main looper each round. It stops as soon as the total reads the expected text.
        for (int i = 0; i < 200 && !expected.contentEquals(total.getText()); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, total.getText().toString());
        // Resets the static CashLock.appContext to null at the end of the test.
        CashLock.appContext = null;
    }
}
