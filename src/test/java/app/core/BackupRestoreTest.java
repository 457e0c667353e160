/*
 * An encrypted backup made by AppSupport.createBackup and read back by UiFactory.restoreBackup
 * gives a wiped device its balances and transactions again; restoring it twice adds nothing, and a
 * wrong password or a damaged file is refused with backup_error_password.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.solnorel.balance.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    Context context;
    Uri backup = Uri.parse("content://documents/test.balance");
    File file;

    @Before public void backUpAndWipe() throws Exception {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        DeviceIds.runLocked(context, false, true, scanner -> {
            RecordConsumer consumer = new RecordConsumer(scanner, new long[]{scanner.begin()}, 0);
            consumer.accept(new LedgerEntry("Mellat", "1234", 1000L, -250000L, 750000L, "s1", "body 1"));
            consumer.accept(new LedgerEntry("Saderat", null, 2000L, 90000L, null, null, null));
            return null;
        });
        LinkedHashMap<String, AccountBalance> balances = new LinkedHashMap<>();
        balances.put("Mellat|1234", new AccountBalance("Mellat", 750000L, 1000L, "Mellat", "1234"));
        CashLock.saveBalances(context, balances);
        // Robolectric's own file streams cannot close on this JDK, so the document's streams are
        // given to the content resolver
        file = new File(context.getCacheDir(), "test.balance");
        shadowOf(context.getContentResolver()).registerOutputStream(backup, new FileOutputStream(file));
        AppSupport.createBackup(context, backup, "correct horse", null);
        UiFactory.storageContext(context).getDatabasePath("transactions.db").delete();
        CashLock.resetBalances(context, true);
    }

    MergeStats restore(String password) throws Exception {
        shadowOf(context.getContentResolver()).registerInputStream(backup, new FileInputStream(file));
        return UiFactory.restoreBackup(context, backup, password, null, EnumSet.allOf(EntityType.class), false);
    }

    @Test public void restoreGivesBackWhatWasBackedUp() throws Exception {
        assertTrue(restore("correct horse").changed);
        ArrayList<LedgerEntry> entries = new ArrayList<>();
        DeviceIds.visitEntries(context, 256, entries::add);
        assertEquals(2, entries.size());
        assertEquals("body 1", entries.get(0).content);
        assertEquals(Long.valueOf(750000L), entries.get(0).balance);
        assertEquals(90000L, entries.get(1).amount);
        assertEquals(750000L, CashLock.loadSavedBalances(context).get("Mellat|1234").amount);
        assertFalse(restore("correct horse").changed);
    }

    @Test public void wrongPasswordIsRefused() throws Exception {
        assertRefused("wrong horse");
    }

    @Test public void damagedFileIsRefused() throws Exception {
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            raw.seek(40);
            int b = raw.read();
            raw.seek(40);
            raw.write(b ^ 1);
        }
        assertRefused("correct horse");
    }

    void assertRefused(String password) throws Exception {
        try {
            restore(password);
            fail();
        } catch (ErrorCodeException e) {
            assertEquals(R.string.backup_error_password, e.code);
        }
        assertTrue(CashLock.loadSavedBalances(context).isEmpty());
    }
}
