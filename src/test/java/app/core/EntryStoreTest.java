/*
 * Tests the metadata store reached through UiFactory.runInTransaction. setUp writes, in one
 * transaction whose fourth argument is true, a note and a tag list under one entry key and a note
 * under a second key; each test then opens a further transaction to read back, merge or tamper,
 * passing false for reads. Reads must leave the store's token unchanged, a store whose saved token
 * names another owner is refused before the action runs, and a payload copied into another row
 * fails its authentication check.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryStoreTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        UiFactory.runInTransaction(context, 0, false, true, store -> {
            // Kinds 1 and 4 share one entry key, so that key carries both a note and a tag list;
            // kind 5 goes under a second key.
            store.put(1, "e:Mellat|1|100|-10", "lunch", null);
            store.put(4, "e:Mellat|1|100|-10", null, Arrays.asList("food", "work"));
            return store.put(5, "e:Mellat|1|200|-20", "cafe", null);
        });
    }

    @Test
    public void notesAndTagsReadBack() {
        String token = UiFactory.metadataToken(context);
        // find takes the entry key and the kind: kind 4 returns the tag list and kind 1 the note,
        // as setUp stored them.
        TaggedEntry tags = (TaggedEntry) UiFactory.runInTransaction(context, 0, false, false, store -> store.find("e:Mellat|1|100|-10", 4));
        TaggedEntry note = (TaggedEntry) UiFactory.runInTransaction(context, 0, false, false, store -> store.find("e:Mellat|1|100|-10", 1));
        assertEquals(Arrays.asList("food", "work"), tags.tags);
        assertEquals("lunch", note.note);
        // Reading must not change the token that ties the store to its owner.
        assertEquals(token, UiFactory.metadataToken(context));
    }

    @Test
    public void settingsFieldMergesTagsAndMarksWhatItAdded() {
        // The same kind 4 field is written twice with overlapping tags; the second write adds only
        // d, so the merged list keeps first-seen order b, c, d.
        UiFactory.runInTransaction(context, 0, false, true, new JsonFieldAction(4, "s:x", Arrays.asList("b", "c"), null, true));
        UiFactory.runInTransaction(context, 0, false, true, new JsonFieldAction(4, "s:x", Arrays.asList("c", "d"), null, true));
        TaggedEntry tags = (TaggedEntry) UiFactory.runInTransaction(context, 0, false, false, store -> store.find("s:x", 4));
        assertEquals(Arrays.asList("b", "c", "d"), tags.tags);
        JSONObject kinds = (JSONObject) UiFactory.runInTransaction(context, 0, false, false, store -> UiFactory.readJson(store, "s:x"));
        // readJson returns the per-kind JSON for the key, in which kind 4 must be both present and
        // marked as added by the settings write.
        assertTrue(UiFactory.hasKind(kinds, 4) && UiFactory.isMarked(kinds, 4));
    }

    @Test
    public void storeOwnedByAnotherTokenIsRefused() {
        // commit writes at once, so the next transaction already sees a token naming another owner
        // and throws even for an empty read.
        context.getSharedPreferences("balance_data", Context.MODE_PRIVATE).edit().putString("metadata_store_token", "other").commit();
        assertThrows(IllegalStateException.class, () -> UiFactory.runInTransaction(context, 0, false, false, store -> null));
    }

    @Test
    public void payloadMovedToAnotherRowIsRefused() {
        assertThrows(AEADBadTagException.class, () -> UiFactory.runInTransaction(context, 0, false, false, store -> {
            // Kind 1's ciphertext is copied over kind 5's row, and decrypting it as row 5 then
            // fails with a bad tag.
            store.db.execSQL("UPDATE metadata SET payload = (SELECT payload FROM metadata WHERE kind = 1) WHERE kind = 5");
            return store.find("e:Mellat|1|200|-20", 5);
        }));
    }
}
