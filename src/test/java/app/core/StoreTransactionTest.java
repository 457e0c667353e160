/*
 * Checks that entries written through a StoreTransaction's context stay out of sight of the app
 * context until commit, and are gone when the transaction closes without commit. store writes one
 * -10 entry at the next free ordinal of the given context's stores. count reads every entry
 * through the app context.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTransactionTest {
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
    }

    void store(Context context, long date) {
        DeviceIds.runLocked(context, false, true, scanner -> {
            scanner.emit(scanner.begin(), new LedgerEntry("Mellat", "1", date, -10L, null, null, null));
            return null;
        });
    }

    int count() {
        ArrayList<LedgerEntry> seen = new ArrayList<>();
        DeviceIds.visitEntries(app, 256, seen::add);
        return seen.size();
    }

    @Test
    public void changesShowOnlyOnceCommitted() throws Exception {
        store(app, 100);
        try (StoreTransaction transaction = UiFactory.openTransaction(app)) {
            transaction.begin();
            store(transaction.getContext(), 200);
            // Before commit the app context still sees only the entry dated 100.
            assertEquals(1, count());
            transaction.commit();
        }
        assertEquals(2, count());
    }

    @Test
    public void closingWithoutCommitKeepsTheCurrentStores() throws Exception {
        store(app, 100);
        try (StoreTransaction transaction = UiFactory.openTransaction(app)) {
            transaction.begin();
            // The try block closes the transaction here with no commit.
            store(transaction.getContext(), 200);
        }
        assertEquals(1, count());
    }
}
