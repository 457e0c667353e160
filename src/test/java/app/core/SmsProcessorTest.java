package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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
    public void restoredRecordIsKeptOnceWithItsObservations() throws Exception {
        MergeStats stats = new MergeStats();
        new SmsProcessor(context, stats, 0).restore(RECORD);
        new SmsProcessor(context, new MergeStats(), 0).restore(RECORD);
        assertTrue(stats.messageRestored);
        readBack();
        assertEquals(1, kept.size());
        ParsedSms sms = (ParsedSms) kept.get(0)[0];
        assertEquals("3000505 Mellat balance 5,000 1000 3", sms.sender + " " + sms.body + " " + sms.arrival + " " + sms.rule);
        ArrayList<?> entries = (ArrayList<?>) kept.get(0)[1];
        assertEquals(1, entries.size());
        IndexedEntry tx = (IndexedEntry) entries.get(0);
        assertEquals(2, tx.index);
        assertEquals("Mellat 4512 900 -250 5000 c", tx.entry.bank + " " + tx.entry.account + " " + tx.entry.date + " "
                + tx.entry.amount + " " + tx.entry.balance + " " + tx.entry.content);
        assertNull(tx.entry.signature);
        ArrayList<?> balances = (ArrayList<?>) kept.get(0)[2];
        assertEquals(1, balances.size());
        AccountBalance balance = (AccountBalance) balances.get(0);
        assertEquals("Mellat null 1000 5000", balance.bank + " " + balance.account + " " + balance.timestamp + " " + balance.amount);
    }

    @Test
    public void recordWithoutRuleStoresNothing() {
        MergeStats stats = new MergeStats();
        assertThrows(JSONException.class, () -> new SmsProcessor(context, stats, 0).restore(RECORD.replace("\"rule\":3,", "")));
        readBack();
        assertEquals(0, kept.size());
        assertEquals(false, stats.messageRestored);
    }
}
