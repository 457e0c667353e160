/*
 * The history screen over the inbox stand-in: it lists the bank messages' transactions newest
 * first, and the search terms, the direction filter and the chosen tags narrow the list; with a
 * PIN set the lock covers it until the right PIN.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.core.AndroidKeyStoreStandIn;
import app.core.LedgerEntry;
import app.core.SmsInboxProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    HistoryActivity activity;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        SmsInboxProvider.install("stubs/sample-inbox.txt");
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
    }

    void start(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        waitForLoad();
    }

    void waitForLoad() throws InterruptedException {
        for (int i = 0; i < 500 && activity.loading; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsTheInboxTransactionsNewestFirst() {
        assertTrue(activity.shown.size() >= 5);
        assertEquals(activity.shown.size(), activity.content.getChildCount());
        for (int i = 1; i < activity.shown.size(); i++) {
            assertTrue(activity.shown.get(i - 1).date >= activity.shown.get(i).date);
        }
    }

    @Test
    public void searchAndDirectionNarrowTheList() throws InterruptedException {
        int all = activity.shown.size();
        activity.searchQuery = "4512563478";
        activity.applySearch();
        activity.reloadHistory();
        waitForLoad();
        // The account's two messages and a transfer whose text names it.
        assertEquals(3, activity.shown.size());
        assertTrue(activity.shown.size() < all);
        for (LedgerEntry entry : activity.shown) {
            assertTrue("4512563478".equals(entry.account) || entry.content.contains("4512563478"));
        }

        activity.setDirectionFilter(-1);
        assertEquals(1, activity.shown.size());
        assertEquals(1714805520000L, activity.shown.get(0).date);
        assertEquals(1, activity.content.getChildCount());
    }

    @Test
    public void chosenTagsKeepOnlyTheEntriesThatCarryThem() throws Exception {
        LedgerEntry tagged = activity.shown.get(1);
        app.core.UiFactory.saveRows(activity, tagged, "", new java.util.ArrayList<>(java.util.List.of(" food ")), () -> true);
        new app.core.HistoryClickListener(0, new android.app.AlertDialog.Builder(activity).create(), activity,
                new java.util.LinkedHashSet<>(java.util.List.of("Food"))).onClick(null);
        waitForLoad();
        assertEquals(1, activity.shown.size());
        assertEquals(app.core.CashLock.entryKey(tagged), app.core.CashLock.entryKey(activity.shown.get(0)));
    }

    @Test
    public void removingACashEntryAfterAReloadRemovesItAndClosesTheDialog() throws Exception {
        app.core.ContextHelper.prefs(activity).edit().putBoolean("cash_enabled", true).apply();
        app.core.AmountFormatter.saveRecord(activity, null, 1000L, 500L, null, new app.core.LoadResult("", java.util.List.of()));
        LedgerEntry cash = (LedgerEntry) app.core.AccountKeys.load(app.core.ContextHelper.prefs(activity)).entries.get(0);
        activity.reloadHistory();
        waitForLoad();
        new app.core.HistoryRemoveListener(activity, cash, 1).onClick(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(app.core.AccountKeys.load(app.core.ContextHelper.prefs(activity)).entries.isEmpty());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void aDashboardRowOpensItsAccountOnly() throws InterruptedException {
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra("bank_filter", "Mellat").putExtra("account_filter", "6104337712"));
        assertEquals(1, activity.shown.size());
        assertEquals(3140000L, (long) activity.shown.get(0).balance);
    }

    @Test
    public void withAPinSetTheLockCoversTheListUntilTheRightPin() throws Exception {
        app.core.LockManager.setUp(activity, "1234", true, false);
        app.core.LockManager.foreground = false;
        app.core.LockManager.lastTickElapsed = 0L;
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
        assertTrue(activity.appLock.isLockShowing());
        activity.appLock.input.append("1234");
        activity.appLock.submit();
        for (int i = 0; i < 500 && activity.appLock.isLockShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(!activity.appLock.isLockShowing() && activity.content.getChildCount() > 0);
    }
}
