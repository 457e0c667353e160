package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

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
    /**
     * The entry the save is about, with an amount of -250,000 and a balance of 1,000,000; it is
     * never stored as a transaction, so only its annotation is checked.
     */
    final LedgerEntry entry = new LedgerEntry("Mellat", "4512563478", 1_700_000_000_000L, -250_000L, 1_000_000L, null, null);

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    }

    // The dialog of the save, shown; the activity's first load has already moved its request count on.
    AlertDialog save(String note, String... tags) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
        // run() is called directly, so the whole task finishes on the test thread before save
        // returns the dialog.
        new RowLoadTask(activity, new AtomicBoolean(true), activity.selectedIndex, activity, entry, note,
                new ArrayList<>(Arrays.asList(tags)), new AtomicBoolean(true), dialog, new LinearLayout(activity), null, new TextView(activity)).run();
        return dialog;
    }

    @Test
    public void aDialogNoLongerCurrentFilesNothing() {
        // Opened on this load (showEntry), saved after a newer one.
        activity.selectedIndex = activity.loadToken;
        // selectedIndex now sits one behind loadToken: if loadToken was 1, the dialog's token is 1
        // and loadToken is 2.
        activity.loadToken++;
        // The dialog still shows because the stale save took no path that closes it.
        assertTrue(save("rent", "home").isShowing());
        LoadResult filed = LedgerUtil.loadAnnotation(activity, entry);
        // An empty note and an empty tag list mean neither the note "rent" nor the tag "home" was
        // written.
        assertEquals("", filed.secondary);
        assertTrue(((java.util.List) filed.primary).isEmpty());
    }
}
