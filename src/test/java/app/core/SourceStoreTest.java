package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceStoreTest {
    SQLiteDatabase db;
    SourceStore store;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        db = SQLiteDatabase.create(null);
        StoreSchema.createSources(db);
        store = new SourceStore(db);
    }

    // Retains a message through the restore step and names it as findSource expects.
    ArchiveWriter retain(String sender, long arrival, String body) throws Exception {
        ParsedSms sms = (ParsedSms) new EncryptedPayload(sender, body, arrival, 3).apply(new CipherKeys(store));
        // The digest takes "physical", the sender, the arrival as a decimal string and the body,
        // in that order; the other fields are left null or zero.
        return new ArchiveWriter(sms.id, store.hasher.digest("physical", sender, Long.toString(arrival), body), null, null, 0, null, 0);
    }

    @Test
    public void retainedMessageReadsBack() throws Exception {
        ArchiveWriter found = store.findSource(retain("3000505", 1000L, "Mellat balance 5,000"));
        assertEquals("Mellat", found.sender);
        assertEquals("3000505", found.address);
        assertEquals(1000L, found.time);
        assertEquals("Mellat balance 5,000", found.body);
        assertEquals(3, found.rule);
        // The same message again is the same row; an unknown sender is not retained.
        assertEquals(found.id, retain("3000505", 1000L, "Mellat balance 5,000").id);
        // Sender "12345" gives no retained message, so apply returns null.
        assertNull(new EncryptedPayload("12345", "hi", 1L, 3).apply(new CipherKeys(store)));
    }

    @Test
    public void payloadMovedToAnotherRowIsRefused() throws Exception {
        ArchiveWriter first = retain("3000505", 1000L, "one");
        retain("3000505", 2000L, "two");
        // With exactly two rows, id <> ? picks the second row, and its payload is copied over the
        // first row's.
        db.execSQL("UPDATE sources SET payload = (SELECT payload FROM sources WHERE id <> ?) WHERE id = ?", new Object[]{first.id, first.id});
        assertThrows(AEADBadTagException.class, () -> store.findSource(first));
    }

    @Test
    public void missingRowIsNotRetained() {
        // No row 8 was ever written in this fresh database.
        assertThrows(IllegalStateException.class, () -> store.findSource(new ArchiveWriter(8, "x", null, null, 0, null, 0)));
    }

    @Test
    public void keysWrappedByAnotherKeystoreDoNotOpen() {
        AndroidKeyStoreStandIn.install();
        assertThrows(AEADBadTagException.class, () -> new SourceStore(db));
    }

    @Test
    public void storeNotMarkedReadyIsRefused() {
        // With "ready" set to "0", constructing a store fails with the message "incomplete source
        // store".
        StoreSchema.writeMeta(db, "ready", "0");
        Exception e = assertThrows(Exception.class, () -> new SourceStore(db));
        assertEquals("incomplete source store", e.getMessage());
    }
}
