/*
 * The first run's history probe: with the SMS permission it reads the bank messages of the inbox
 * into the transactions store (other senders left out) and reports the inbox usable; without it,
 * it reports false and stores nothing.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.solnorel.balance.BackupMenuTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BalanceLoaderTest {
    static final long T = 1_700_000_000_000L;

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms").load(
                "+983000505\n" + T + "\nحساب 4512563478\nمانده 900,000\n\n"
                + "+989121234567\n" + (T + 1) + "\nحساب 1111111111\nمانده 300,000\n");
    }

    @Test
    public void readsTheBankMessagesIntoTheHistory() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        assertEquals(Boolean.TRUE, new BalanceLoader(app).call());
        List<LedgerEntry> entries = BackupMenuTest.transactions(app);
        assertEquals(1, entries.size());
        assertEquals("Mellat", entries.get(0).bank);
        assertEquals(Long.valueOf(900000L), entries.get(0).balance);
        assertTrue(CashLock.historyUsable);
    }

    @Test
    public void withoutPermissionStoresNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        assertEquals(Boolean.FALSE, new BalanceLoader(app).call());
        assertTrue(BackupMenuTest.transactions(app).isEmpty());
    }
}
