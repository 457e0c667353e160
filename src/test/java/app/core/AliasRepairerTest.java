/*
 * Restoring an alias record marks the key its record is stored under for metadata repair, once per
 * destination and kind: a mapped key through its mapping, a dotted account through its bare form;
 * cash keys are skipped in strict mode, a key with nothing to repair adds no mark, and a mark whose
 * sealed row was moved onto another destination's row does not open.
 */
package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AliasRepairerTest {
    EventStore store;

    @Before
    public void setUp() {
        store = EventStore.open(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        store.close();
    }

    void restore(boolean strict, String key) throws Exception {
        new AliasRepairer(strict, store, 1).restore(new JSONObject().put("key", key).toString());
    }

    @Test
    public void marksTheDestinationOfAMappedKeyOnce() throws Exception {
        store.write("e:Mellat|1|100|-5", "e:Mellat|2|100|-5", true);
        restore(false, "e:Mellat|1|100|-5");
        restore(false, "e:Mellat|1|100|-5");
        assertTrue(store.hasAlias("e:Mellat|2|100|-5", 1));
        assertFalse(store.hasAlias("e:Mellat|2|100|-5", 2));
        assertFalse(store.hasAlias("e:Mellat|1|100|-5", 1));
    }

    @Test
    public void dottedAccountIsMarkedUnderItsBareForm() throws Exception {
        restore(false, "Pasargad|100|-5|217.8000.12345678.1 ");
        assertTrue(store.hasAlias("Pasargad|100|-5|217.8000.12345678.1", 1));
    }

    @Test
    public void skipsCashInStrictModeAndKeysWithNothingToRepair() throws Exception {
        store.write("e:Mellat|1|100|-5", "s:cash:7", true);
        restore(true, "s:cash:7");
        restore(true, "e:Mellat|1|100|-5");
        restore(false, "e:Mellat|3|100|-5");
        assertFalse(store.hasAlias("s:cash:7", 1));
        assertFalse(store.hasAlias("e:Mellat|3|100|-5", 1));
        restore(false, "e:Mellat|1|100|-5");
        assertTrue(store.hasAlias("s:cash:7", 1));
    }

    @Test
    public void movedMarkDoesNotOpen() throws Exception {
        restore(false, "Pasargad|100|-5|217.8000.12345678.1 ");
        restore(false, "Pasargad|100|-6|217.8000.12345678.1 ");
        String from = store.digest("metadata-repair-destination\n1\nPasargad|100|-5|217.8000.12345678.1");
        String to = store.digest("metadata-repair-destination\n1\nPasargad|100|-6|217.8000.12345678.1");
        store.db.execSQL("UPDATE aliases SET payload=(SELECT payload FROM aliases WHERE source_digest=?) WHERE source_digest=?",
                new Object[]{from, to});
        assertThrows(javax.crypto.AEADBadTagException.class, () -> restore(false, "Pasargad|100|-6|217.8000.12345678.1 "));
    }
}
