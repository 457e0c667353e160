package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RowLoadTaskTest {
    HistoryActivity activity;
    final LedgerEntry entry = new LedgerEntry("Mellat", "4512563478", 1_700_000_000_000L, -250_000L, 1_000_000L, null, null);

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    }

    void save(String note, String... tags) {
        new RowLoadTask(activity, new AtomicBoolean(true), activity.selectedIndex, activity, entry, note,
                new ArrayList<>(Arrays.asList(tags)), new AtomicBoolean(true), null, null, null, null).run();
    }

    @Test
    public void noteAndTagsOfTheEntryAreFiled() {
        save("rent", "home", "monthly");
        save("rent for May", "home");
        LoadResult filed = LedgerUtil.loadAnnotation(activity, entry);
        assertEquals("rent for May", filed.secondary);
        assertEquals(Arrays.asList("home"), filed.primary);
    }

    @Test
    public void aDialogNoLongerCurrentFilesNothing() {
        activity.loadToken++;
        save("rent", "home");
        LoadResult filed = LedgerUtil.loadAnnotation(activity, entry);
        assertEquals("", filed.secondary);
        assertTrue(((java.util.List) filed.primary).isEmpty());
    }
}
