/*
 * The transactions an older version kept in its preferences move into the transactions store the
 * first time the stores are readied, and the old copy is removed, so they move once.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnorel.balance.BackupMenuTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegacyTransactionStoreTest {
    @Test public void legacyTransactionsMoveOnce() {
        AndroidKeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences data = context.getSharedPreferences("balance_data", Context.MODE_PRIVATE);
        data.edit().putString("transactions", CashLock.encode("[{\"bank\":\"Mellat\",\"account\":\"1234\",\"date\":1000,\"amount\":-5000}]")).commit();
        CashLock.prepare(context);
        CashLock.prepare(context);
        assertEquals(1, BackupMenuTest.transactions(context).size());
        assertEquals(-5000L, BackupMenuTest.transactions(context).get(0).amount);
        assertFalse(data.contains("transactions"));
    }
}
