package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.util.ArrayList;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {
    Context context = RuntimeEnvironment.getApplication();
    LedgerEntry entry = new LedgerEntry("Mellat", "1", 100L, -10L, 990L, "sig", "body");

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
    }

    /**
     * Emits the entry at scanner.begin() and, when asked, throws afterward, so the failure comes
     * after the record was handed to the scanner.
     */
    void store(boolean fail) {
        DeviceIds.runLocked(context, false, true, scanner -> {
            scanner.emit(scanner.begin(), entry);
            if (fail) throw new IllegalStateException("step failed");
            return null;
        });
    }

    @Test
    public void storedTransactionsAreVisitedBack() {
        store(false);
        ArrayList<LedgerEntry> seen = new ArrayList<>();
        DeviceIds.visitEntries(context, 256, seen::add);
        assertEquals(1, seen.size());
        // Balance and content come back exactly as written: 990 and body.
        assertEquals(990L, (long) seen.get(0).balance);
        assertEquals("body", seen.get(0).content);
    }

    @Test
    public void failingStepLeavesNothingStored() {
        assertThrows(IllegalStateException.class, () -> store(true));
        // Counting in a separate runLocked call returns 0, so the entry emitted before the throw
        // was not kept.
        assertEquals(0L, DeviceIds.runLocked(context, true, false, scanner -> DeviceIds.countRecords(scanner.database)));
    }

    @Test
    public void storeKeyFromAnotherKeystoreDoesNotOpen() {
        store(false);
        AndroidKeyStoreStandIn.install();
        assertThrows(AEADBadTagException.class, () -> DeviceIds.visitEntries(context, 256, e -> { }));
    }
}
