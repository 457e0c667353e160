/*
 * Tests AmountFormatter.saveRecord against the cash state that AccountKeys keeps in preferences.
 * Adding and then editing an entry leaves one entry with the new count, and its note moves to the
 * new entry's key. A negative count or a future time throws before anything is stored.
 * AccountKeys.loadPeriod previews the cash both right after a new entry and now. An original entry
 * that no longer matches the stored one is refused, and the stored count stays as it was.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CashRecordTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        LockManager.appContext = context;
    }

    /**
     * Rereads the stored state from preferences on every call, so each assertion sees what the
     * last saveRecord call actually wrote rather than an object held in memory.
     */
    TimeBudget state() {
        return AccountKeys.load(ContextHelper.prefs(context));
    }

    @Test
    public void editReplacesEntryCountAndNote() throws Exception {
        LoadResult lunch = new LoadResult("lunch", Arrays.asList("food"));
        // A null original makes this a new entry at time 1000 with a count of 500; the note comes
        // from the last argument.
        AmountFormatter.saveRecord(context, null, 1000L, 500L, null, lunch);
        LedgerEntry added = (LedgerEntry) state().entries.get(0);
        assertTrue(AmountFormatter.isCurrent(added));
        // Passing the added entry as the original makes this an edit: it moves to time 2000 with a
        // count of 200, and the note goes with it to the edited entry's key.
        AmountFormatter.saveRecord(context, added, 2000L, 200L, lunch, lunch);
        TimeBudget state = state();
        LedgerEntry edited = (LedgerEntry) state.entries.get(0);
        assertEquals(200L, state.start);
        assertEquals(1, state.entries.size());
        // The old entry no longer counts as current once the edit has replaced it in the stored
        // state.
        assertFalse(AmountFormatter.isCurrent(added));
        assertEquals("lunch", UiFactory.readNote(context, CashLock.entryKey(edited)));
        assertNull(UiFactory.readNote(context, CashLock.entryKey(added)));
    }

    @Test
    public void negativeCountOrFutureTimeWritesNothing() {
        LoadResult none = new LoadResult("", Collections.emptyList());
        // A count of -1 throws NegativeBalanceException, and a time one minute ahead of the clock
        // throws IllegalArgumentException.
        assertThrows(NegativeBalanceException.class, () -> AmountFormatter.saveRecord(context, null, 1000L, -1L, null, none));
        assertThrows(IllegalArgumentException.class,
                () -> AmountFormatter.saveRecord(context, null, System.currentTimeMillis() + 60000L, 5L, null, none));
        // Neither failing call leaves a cash_state key behind, so the checks run before anything
        // is stored.
        assertFalse(ContextHelper.prefs(context).contains("cash_state"));
    }

    @Test
    public void previewShowsTheCashRightAfterTheEntryAndNow() throws Exception {
        AmountFormatter.saveRecord(context, null, 1000L, 500L, null, new LoadResult("", Collections.emptyList()));
        AmountFormatter.saveRecord(context, null, 3000L, 200L, null, new LoadResult("", Collections.emptyList()));
        // 100 more at 2000: 800 now, 600 then, as the 200 at 3000 came after it.
        PeriodWindow window = AccountKeys.loadPeriod(context, 2000L, 100L, null, () -> true);
        // sourceDigest holds the cash just after the 100 at 2000 (500 + 100 = 600); start holds
        // the cash now (500 + 100 + 200 = 800).
        assertEquals(600L, window.sourceDigest);
        assertEquals(800L, window.start);
    }

    @Test
    public void staleOriginalIsRefused() throws Exception {
        AmountFormatter.saveRecord(context, null, 1000L, 500L, null, new LoadResult("", Collections.emptyList()));
        // Same source and count as the stored entry, but at time 999 instead of 1000, so it does
        // not match what is stored.
        LedgerEntry gone = new LedgerEntry("Cash", null, 999L, 500L, null, null, null);
        assertThrows(CashChangedException.class, () -> AmountFormatter.saveRecord(context, gone, 2000L, 1L, null,
                new LoadResult("", Collections.emptyList())));
        // The refused edit keeps the stored count at 500 instead of the requested 1.
        assertEquals(500L, state().start);
    }
}
