/*
 * The balances read from the inbox stand-in: each account keeps the balance of its newest bank
 * message, messages of unknown senders or with a malformed figure are left out, and the
 * stale-days setting decides which balance is old.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class CashLockTest {
    static final long T = 1_700_000_000_000L;

    Context context;
    SmsInboxProvider inbox;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        inbox = Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
    }

    /**
     * Loads the given messages, runs a full balance computation and returns its results keyed as
     * "bank|account", failing the test if the outcome is not a success.
     */
    LinkedHashMap<String, AccountBalance> compute(String messages) {
        inbox.load(messages);
        LinkedHashMap<String, AccountBalance> balances = new LinkedHashMap<>();
        Outcome outcome = CashLock.computeBalances(context, balances, null);
        assertTrue(outcome.isSuccess());
        return balances;
    }

    @Test
    public void keepsEachAccountsLatestBalance() throws Exception {
        LinkedHashMap<String, AccountBalance> balances = compute(
                new String(Files.readAllBytes(Paths.get("stubs/sample-inbox.txt")), StandardCharsets.UTF_8));
        assertEquals(38420000L, balances.get("Mellat|4512563478").amount);
        assertEquals(1714805520000L, balances.get("Mellat|4512563478").timestamp);
        assertEquals(3140000L, balances.get("Mellat|6104337712").amount);
        assertEquals(9860000L, balances.get("Pasargad|217.8000.12345678.1").amount);
        // The later Saderat message has a malformed balance and is left out.
        assertEquals(12300000L, balances.get("Saderat|0215478963001").amount);
        // The computation also saves the balances, so the saved store holds the same accounts.
        assertEquals(balances.keySet(), CashLock.loadSavedBalances(context).keySet());
    }

    @Test
    public void leavesOutUnknownSendersAndMalformedAmounts() {
        LinkedHashMap<String, AccountBalance> balances = compute(
                "+989121234567\n" + T + "\nحساب 1111111111\nمانده 300,000\n\n"
                + "+98700717\n" + T + "\nحساب 2222222222\nمانده: 1,2,3\n\n"
                + "+98700717\n" + (T + 1) + "\nحساب 3333333333\nمانده: 40,000\n");
        // Of three messages only the last survives: the first comes from a mobile number, which is
        // not a bank sender, and the second's figure "1,2,3" cannot be read.
        assertEquals(1, balances.size());
        assertEquals(40000L, balances.get("Melli|3333333333").amount);
    }

    @Test
    public void refreshReadsOnlyNewMessagesAndRereadReadsAll() {
        compute("+983000505\n" + T + "\nحساب 4512563478\nمانده 900,000\n");
        LinkedHashMap<String, AccountBalance> fresh = new LinkedHashMap<>();
        // A second computeBalances after the first finds no new messages, reports 0 and adds
        // nothing.
        assertEquals(0, CashLock.computeBalances(context, fresh, null).value);
        assertTrue(fresh.isEmpty());
        // computeBalancesFast reads the one message again and restores its 900,000 balance.
        assertEquals(1, CashLock.computeBalancesFast(context, fresh, null).value);
        assertEquals(900000L, fresh.get("Mellat|4512563478").amount);
    }

    @Test
    public void balanceIsStaleAfterTheSetDays() {
        long now = System.currentTimeMillis();
        ContextHelper.prefs(context).edit().putInt("stale_days", 7).commit();
        // With stale_days at 7, a balance 8 days old is stale.
        assertTrue(CashLock.isStale(context, now - 8 * CashLock.DAY));
        // Eight days plus a second still counts as 8 whole days.
        assertEquals(8, CashLock.staleDays(context, now - 8 * CashLock.DAY - 1000));
        assertFalse(CashLock.isStale(context, now - 6 * CashLock.DAY));
        // A zero timestamp is never reported stale.
        assertFalse(CashLock.isStale(context, 0L));
        ContextHelper.prefs(context).edit().putInt("stale_days", 0).commit();
        // Setting stale_days to 0 turns the check off, even for a balance 400 days old.
        assertFalse(CashLock.isStale(context, now - 400 * CashLock.DAY));
    }
}
