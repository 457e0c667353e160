package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceStoreTest {
    SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        db = SQLiteDatabase.create(null);
        StoreSchema.createSources(db);
    }

    // Seals a message the way the store keeps it and returns its physical digest.
    static String put(SourceStore store, long id, String sender, long arrival, String body, String aadDigest) throws Exception {
        String physical = store.hasher.digest("physical", sender, Long.toString(arrival), body);
        String json = new JSONObject().put("bank", BankPatterns.bankFor(sender)).put("sender", sender)
                .put("arrival", arrival).put("body", body).put("rule", 3).toString();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("physical_digest", physical);
        values.put("content_digest", store.hasher.digest("content", sender, body));
        values.put("payload", store.store.encrypt(json, "source\n" + (aadDigest == null ? physical : aadDigest)));
        store.database.insertOrThrow("sources", null, values);
        return physical;
    }

    @Test
    public void storedSourceReadsBack() throws Exception {
        SourceStore store = new SourceStore(db);
        String physical = put(store, 7, "3000505", 1000L, "Mellat balance 5,000", null);
        ArchiveWriter found = store.findSource(new ArchiveWriter(7, physical, null, null, 0, null, 0));
        assertEquals("Mellat", found.sender);
        assertEquals("3000505", found.address);
        assertEquals(1000L, found.time);
        assertEquals("Mellat balance 5,000", found.body);
        assertEquals(3, found.rule);
    }

    @Test
    public void payloadSealedForAnotherRowIsRefused() throws Exception {
        SourceStore store = new SourceStore(db);
        String physical = put(store, 7, "3000505", 1000L, "body", "another digest");
        assertThrows(AEADBadTagException.class, () -> store.findSource(new ArchiveWriter(7, physical, null, null, 0, null, 0)));
    }

    @Test
    public void missingRowIsNotRetained() {
        SourceStore store = new SourceStore(db);
        assertThrows(IllegalStateException.class, () -> store.findSource(new ArchiveWriter(8, "x", null, null, 0, null, 0)));
    }

    @Test
    public void keysWrappedByAnotherKeystoreDoNotOpen() {
        AndroidKeyStoreStandIn.install();
        assertThrows(AEADBadTagException.class, () -> new SourceStore(db));
    }

    @Test
    public void storeNotMarkedReadyIsRefused() {
        StoreSchema.writeMeta(db, "ready", "0");
        Exception e = assertThrows(Exception.class, () -> new SourceStore(db));
        assertEquals("incomplete source store", e.getMessage());
    }
}
