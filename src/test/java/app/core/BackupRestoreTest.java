/*
 * UiFactory.restoreBackup on a backup that AppSupport.createBackup made of a full phone: a section
 * left unticked stays away while the others come back, a note kept under an older form of its key
 * comes back under this device's form, a commitment deleted on this phone comes back only with
 * the deleted items included, and a wrong password or a damaged file is
 * refused with backup_error_password, leaving every store untouched.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.solnorel.balance.BackupMenuTest;
import com.solnorel.balance.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    Context context;
    static final String OLD_FORM = "Pasargad|1000|-5000|1.2.345678.9";
    Uri backup = Uri.parse("content://documents/test.balance");
    File file;

    @Before public void backUpAndWipe() throws Exception {
        context = RuntimeEnvironment.getApplication();
        BackupMenuTest.fillOldPhone(context);
        // A phone whose keys were never moved to their present form, as an older version left them.
        ContextHelper.prefs(context).edit().putBoolean("dotted_account_whitespace_v1", true).commit();
        ContextHelper.applyTagged(context, 1, OLD_FORM + " ", "old form", null, false);
        // Robolectric's own file streams cannot close on this JDK, so the document's streams are
        // given to the content resolver
        file = new File(context.getCacheDir(), "test.balance");
        shadowOf(context.getContentResolver()).registerOutputStream(backup, new FileOutputStream(file));
        AppSupport.createBackup(context, backup, "correct horse", null);
        BackupMenuTest.wipe(context);
    }

    MergeStats restore(String password, EnumSet<EntityType> sections) throws Exception {
        return restore(password, sections, false);
    }

    MergeStats restore(String password, EnumSet<EntityType> sections, boolean includeDeleted) throws Exception {
        shadowOf(context.getContentResolver()).registerInputStream(backup, new FileInputStream(file));
        return UiFactory.restoreBackup(context, backup, password, null, sections, includeDeleted);
    }

    @Test public void untickedSectionStaysAway() throws Exception {
        MergeStats stats = restore("correct horse", EnumSet.complementOf(EnumSet.of(EntityType.NOTES)));
        assertEquals(1, stats.restoredItems);
        assertNull(UiFactory.readNote(context, CashLock.entryKey(BackupMenuTest.PAID)));
        assertEquals(2, CashLock.loadSuggestions(context).size());
        assertEquals(1, CashLock.loadCommitments(context).size());
        assertTrue(stats.cashImported);
    }

    @Test public void noteOfAnotherKeyFormIsFiledUnderThisDevicesForm() throws Exception {
        assertEquals(4, restore("correct horse", EnumSet.allOf(EntityType.class)).restoredItems);
        assertEquals("old form", UiFactory.readNote(context, OLD_FORM));
        assertNull(UiFactory.readNote(context, OLD_FORM + " "));
    }

    @Test public void deletedCommitmentComesBackOnlyWhenDeletedItemsAreIncluded() throws Exception {
        EnumSet<EntityType> commitments = EnumSet.of(EntityType.COMMITMENTS);
        restore("correct horse", commitments);
        EditorRegistry.apply(context, new DeleteCommitmentTask("loan", 0));
        assertEquals(0, restore("correct horse", commitments).spacing);
        assertTrue(CashLock.loadCommitments(context).isEmpty());
        assertEquals(1, restore("correct horse", commitments, true).spacing);
        assertEquals(1, CashLock.loadCommitments(context).get(0).skippedDates.size());
    }

    @Test public void wrongPasswordIsRefused() throws Exception {
        assertRefused("wrong horse");
    }

    @Test public void damagedFileIsRefused() throws Exception {
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            raw.seek(raw.length() - 40);
            int b = raw.read();
            raw.seek(raw.length() - 40);
            raw.write(b ^ 1);
        }
        assertRefused("correct horse");
    }

    void assertRefused(String password) throws Exception {
        try {
            restore(password, EnumSet.allOf(EntityType.class));
            fail();
        } catch (ErrorCodeException e) {
            assertEquals(R.string.backup_error_password, e.code);
        }
        assertTrue(CashLock.loadSavedBalances(context).isEmpty());
        assertTrue(BackupMenuTest.transactions(context).isEmpty());
        assertEquals(0, BackupMenuTest.messages(context));
        assertNull(UiFactory.readNote(context, CashLock.entryKey(BackupMenuTest.PAID)));
        assertTrue(CashLock.loadCommitments(context).isEmpty());
        assertNull(AccountKeys.cashToken(context));
    }
}
