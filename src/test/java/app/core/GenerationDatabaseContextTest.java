/*
 * Tests GenerationDatabaseContext, which places databases in a databases folder under a generation
 * directory and sends preferences to a file named from the generation id. One case creates, writes
 * and deletes a database while a callback counts accesses; the other shows that a published
 * database missing from disk is not created when the fourth argument is false, and that a name
 * with a directory part is rejected.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenerationDatabaseContextTest {
    Context app = RuntimeEnvironment.getApplication();
    File dir = new File(app.getFilesDir(), "generation-1");

    @Test
    public void databasesLiveInTheGenerationAndDeleteWithCompanions() {
        int[] accesses = {0};
        HashSet<String> published = new HashSet<>();
        published.add("metadata.db");
        // With true here the missing metadata.db is created; the second test passes false and the
        // same open throws.
        GenerationDatabaseContext context = new GenerationDatabaseContext(app, dir, "g1", true, () -> accesses[0]++, published);
        SQLiteDatabase db = context.openOrCreateDatabase("metadata.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE t (x INTEGER)");
        db.close();
        File file = new File(dir, "databases/metadata.db");
        assertTrue(file.isFile());
        // The callback must have fired at least once while the database was opened.
        assertTrue(accesses[0] > 0);
        context.getSharedPreferences("balance_data", Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        // Preferences asked for as balance_data land in the application file named by
        // ContextHelper.preferencesName for g1, so the value reads back there.
        assertEquals("v", app.getSharedPreferences(ContextHelper.preferencesName("g1"), Context.MODE_PRIVATE).getString("k", null));
        assertTrue(context.deleteDatabase("metadata.db"));
        assertFalse(file.exists());
        // Deleting the database also removes its journal companion.
        assertFalse(new File(file.getPath() + "-journal").exists());
    }

    @Test
    public void missingPublishedDatabaseAndNestedNamesAreRefused() {
        HashSet<String> published = new HashSet<>();
        published.add("metadata.db");
        GenerationDatabaseContext context = new GenerationDatabaseContext(app, dir, "g1", false, null, published);
        assertThrows(SQLiteException.class, () -> context.openOrCreateDatabase("metadata.db", Context.MODE_PRIVATE, null));
        // A name with a slash is refused instead of being resolved under the databases folder.
        assertThrows(IllegalArgumentException.class, () -> context.getDatabasePath("sub/a.db"));
    }
}
