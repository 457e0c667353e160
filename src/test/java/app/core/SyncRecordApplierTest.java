/*
 * Restored note and tag records applied to the metadata store and read back through it: a new
 * record's text lands under its own key, tags of a record with no local match land under the key
 * it maps to, an equivalent record moves the local entry to its mapped key, and cash records are
 * skipped when asked; a record whose local entry is missing changes nothing.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncRecordApplierTest {
    static final String SENT = "e:Mellat|1|100|-5", LOCAL = "e:Mellat|2|100|-5";

    Context context = RuntimeEnvironment.getApplication();
    MergeStats stats = new MergeStats();
    EventStore store;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        store = EventStore.open(context);
    }

    @After
    public void tearDown() {
        store.close();
    }

    void apply(boolean skipCash, int direction, boolean tags, JSONObject record) throws Exception {
        new SyncRecordApplier(skipCash, store, 1, direction, stats, context, tags).restore(record.toString());
    }

    @Test
    public void newRecordsTextIsStoredUnderItsKey() throws Exception {
        apply(false, 0, false, new JSONObject().put("key", SENT).put("text", "  lunch "));
        assertEquals("lunch", UiFactory.readNote(context, SENT));
        assertTrue(stats.changed);
    }

    @Test
    public void unmatchedRecordsTagsGoToItsMappedKey() throws Exception {
        store.write(SENT, LOCAL, false);
        apply(false, 1, true, new JSONObject().put("key", SENT).put("tags", new JSONArray(Arrays.asList("food", " food ", "rent"))));
        try (MetadataLookup lookup = MetadataLookup.open(context)) {
            assertEquals(Arrays.asList("food", "rent"), lookup.tags(LOCAL));
            assertTrue(lookup.tags(SENT).isEmpty());
        }
        assertTrue(stats.changed);
    }

    @Test
    public void equivalentRecordMovesTheLocalEntry() throws Exception {
        store.write(SENT, LOCAL, true);
        JSONObject record = new JSONObject().put("key", SENT).put("text", "x");
        // No local entry under the sent key yet: nothing to move.
        apply(false, 3, false, record);
        assertFalse(stats.changed);
        UiFactory.runInTransaction(context, 1, true, true, new ActionTask(1, SENT, "rent"));
        apply(false, 3, false, record);
        assertEquals("rent", UiFactory.readNote(context, LOCAL));
        assertNull(UiFactory.readNote(context, SENT));
        assertTrue(stats.changed);
    }

    @Test
    public void cashRecordsAreSkippedWhenAsked() throws Exception {
        apply(true, 0, false, new JSONObject().put("key", "s:cash:7").put("text", "cash"));
        store.write(SENT, "s:cash:8", false);
        apply(true, 0, false, new JSONObject().put("key", SENT).put("text", "cash"));
        assertFalse(stats.changed);
        assertNull(UiFactory.readNote(context, "s:cash:7"));
        apply(false, 0, false, new JSONObject().put("key", "s:cash:7").put("text", "cash"));
        assertEquals("cash", UiFactory.readNote(context, "s:cash:7"));
    }
}
