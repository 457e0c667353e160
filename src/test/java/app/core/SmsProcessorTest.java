/*
 * Checks that restoring a message record with its "rule" field removed throws JSONException and
 * keeps nothing. After the failure, a dispatch over the stores yields no message and the merge
 * stats do not mark a message as restored. readBack gathers each dispatched message, entries and
 * balances triple into kept.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsProcessorTest {
    /**
     * One message record in the form restore reads, with one transaction and one balance; the test
     * removes only its "rule":3.
     */
    static final String RECORD = "{\"sender\":\"3000505\",\"body\":\"Mellat balance 5,000\",\"arrival\":1000,\"rule\":3,"
            + "\"transactions\":[{\"parser\":2,\"bank\":\"Mellat\",\"account\":\"4512\",\"date\":900,\"amount\":-250,"
            + "\"bal\":5000,\"sig\":null,\"content\":\"c\"}],"
            + "\"balances\":[{\"parser\":2,\"bank\":\"Mellat\",\"account\":null,\"date\":1000,\"balance\":5000}]}";

    Context context = RuntimeEnvironment.getApplication();
    ArrayList<Object[]> kept = new ArrayList<>();

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
    }

    void readBack() {
        Dispatcher.dispatch(context, 128, (sms, entries, balances) -> kept.add(new Object[]{sms, entries, balances}));
    }

    @Test
    public void recordWithoutRuleStoresNothing() {
        MergeStats stats = new MergeStats();
        // The replace removes the key together with its trailing comma, so the JSON stays well
        // formed and the failure comes from the missing field rather than from syntax.
        assertThrows(JSONException.class, () -> new SmsProcessor(context, stats, 0).restore(RECORD.replace("\"rule\":3,", "")));
        readBack();
        assertEquals(0, kept.size());
        assertEquals(false, stats.messageRestored);
    }
}
