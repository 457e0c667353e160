/*
 * The dotted-account migration that CashLock.prepare runs once: saved balances and stored
 * transactions of a Pasargad account written with trailing whitespace come back under the bare
 * account (the newer balance wins a collision), other banks stay as they are, and a failing step
 * leaves the flag unset and the transactions store as it was.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.solnorel.balance.BackupMenuTest;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyBuilderTest {
    static final String DOTTED = "217.8000.12345678.1";

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        LinkedHashMap<String, AccountBalance> saved = new LinkedHashMap<>();
        saved.put("Pasargad|" + DOTTED + " ", new AccountBalance("Pasargad", 500L, 300L, null, DOTTED + " "));
        saved.put("Pasargad|" + DOTTED, new AccountBalance("Pasargad", 900L, 200L, null, DOTTED));
        saved.put("Mellat|" + DOTTED + " ", new AccountBalance("Mellat", 7L, 50L, null, DOTTED + " "));
        CashLock.saveBalances(context, saved);
        CashLock.saveHistory(context, Arrays.asList(new LedgerEntry("Pasargad", DOTTED + "\n", 300L, -10L, 500L, null, "sms")));
    }

    @Test
    public void prepareNormalizesDottedAccountsOnce() {
        CashLock.prepare(context);
        LinkedHashMap<String, AccountBalance> balances = CashLock.loadSavedBalances(context);
        assertEquals(2, balances.size());
        assertEquals(500L, balances.get("Pasargad|" + DOTTED).amount);
        assertEquals(DOTTED, balances.get("Pasargad|" + DOTTED).account);
        assertEquals(7L, balances.get("Mellat|" + DOTTED + " ").amount);
        assertEquals(DOTTED, BackupMenuTest.transactions(context).get(0).account);
        assertEquals(Long.valueOf(500L), BackupMenuTest.transactions(context).get(0).balance);
        // Once the flag is set, a dotted account saved later is left alone.
        CashLock.saveHistory(context, Arrays.asList(new LedgerEntry("Pasargad", DOTTED + " ", 400L, -1L, null, null, "sms")));
        CashLock.prepare(context);
        assertEquals(DOTTED + " ", BackupMenuTest.transactions(context).get(1).account);
    }

    @Test
    public void failedStepLeavesFlagAndStoreUntouched() throws Exception {
        // A residual note whose stored key is not the key of its own fields.
        String payload = new JSONObject().put("bank", "Pasargad").put("account", DOTTED + " ").put("from", 1L)
                .put("to", 2L).put("amount", 3L).put("movements", 1).toString();
        ContextHelper.prefs(context).edit().putString("residual_note_provenance",
                CashLock.encode(new JSONObject().put("r:elsewhere", payload).toString())).commit();
        try {
            CashLock.prepare(context);
            fail();
        } catch (Exception e) {
            assertEquals("residual provenance identity mismatch", e.getMessage());
        }
        assertFalse(ContextHelper.prefs(context).getBoolean("dotted_account_whitespace_v1", false));
        assertEquals(DOTTED + "\n", BackupMenuTest.transactions(context).get(0).account);
    }
}
