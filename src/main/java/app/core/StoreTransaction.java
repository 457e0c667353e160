/*
 * Changes every store at once by building a new generation of them. begin copies the current
 * generation's databases and its "balance_data" preferences into a fresh directory; the work then
 * runs against getContext(), a GenerationDatabaseContext over that directory; commit publishes the
 * new generation, so UiFactory.storageContext serves it from then on. close without commit deletes
 * the new generation and leaves the current one as it was.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * begin must run first, because it sets name, directory and context, which getContext, commit and
 * close read. close does nothing while directory is still null.
 */
public final class StoreTransaction implements AutoCloseable {
    /**
     * These are the only databases copied into a generation and published with it. One that is
     * missing from the current storage is left out.
     */
    public static final String[] DATABASES = {"metadata.db", "transactions.db", "commitments.db", "sources.db"};

    public final Context app;
    /**
     * This is the storage context at construction time. begin copies from it, so it copies the
     * generation published then, or the app's own paths if none was.
     */
    public final Context current;
    public String name;
    public File directory;
    public GenerationDatabaseContext context;
    public boolean committed;

    public StoreTransaction(Context context) {
        this.app = context.getApplicationContext();
        this.current = UiFactory.storageContext(context);
    }

    public static File generationDirectory(Context app, String name) {
        // Generations live under the no-backup files directory. For example, the name "g1" maps to
        // generations/g1 there.
        return new File(app.getNoBackupFilesDir(), "generations/" + name);
    }

    /** The published generation's context, or null while the stores live in the app's own paths. */
    public static GenerationDatabaseContext published(Context app) {
        SharedPreferences prefs = ContextHelper.prefs(app);
        String name = prefs.getString("storage_generation", null);
        if (name == null) return null;
        // The stored set is copied into a new HashSet, so the context never holds the set that
        // SharedPreferences returned.
        HashSet<String> databases = new HashSet<>(prefs.getStringSet("storage_generation_databases", new HashSet<>()));
        return new GenerationDatabaseContext(app, generationDirectory(app, name), name, false, null, databases);
    }

    public void begin() throws java.io.IOException {
        // A random UUID keeps each generation's directory and preferences name apart from earlier
        // ones.
        name = "g" + UUID.randomUUID();
        directory = generationDirectory(app, name);
        ContextHelper.ensureDirectory(new File(directory, "databases"));
        HashSet<String> databases = new HashSet<>();
        for (String database : DATABASES) {
            File from = current.getDatabasePath(database);
            // A database that does not exist yet is not created here, and it is not added to
            // databases.
            if (!from.isFile()) continue;
            File to = new File(directory, "databases/" + database);
            Files.copy(from.toPath(), to.toPath());
            databases.add(database);
        }
        context = new GenerationDatabaseContext(app, directory, name, true, null, databases);
        SharedPreferences.Editor editor = context.getSharedPreferences("balance_data", Context.MODE_PRIVATE).edit();
        // Every entry is copied by its runtime type. Any value that is not one of the first five
        // types is taken as a string set, the only other type SharedPreferences stores.
        for (Map.Entry<String, ?> entry : current.getSharedPreferences("balance_data", Context.MODE_PRIVATE).getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) editor.putString(entry.getKey(), (String) value);
            else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
            else editor.putStringSet(entry.getKey(), (Set<String>) value);
        }
        // commit rather than apply, so a failed write stops begin before any work runs against the
        // new generation.
        if (!editor.commit()) throw new java.io.IOException("generation preferences could not be saved");
    }

    public Context getContext() {
        return context;
    }

    public void commit() throws java.io.IOException {
        HashSet<String> databases = new HashSet<>();
        // The set is recomputed at commit time, so a database the work created in the new
        // generation is published as well.
        for (String database : DATABASES) if (context.getDatabasePath(database).isFile()) databases.add(database);
        // Both keys are written in a single commit. Until it succeeds, storageContext keeps
        // serving the previous generation.
        if (!ContextHelper.prefs(app).edit().putString("storage_generation", name)
                .putStringSet("storage_generation_databases", databases).commit()) {
            throw new java.io.IOException("generation could not be published");
        }
        committed = true;
    }

    @Override
    public void close() {
        // Once committed, this directory is the published generation and must stay.
        if (committed || directory == null) return;
        // This drops the preferences that ContextHelper.preferencesName gives for this
        // generation's name.
        app.deleteSharedPreferences(ContextHelper.preferencesName(name));
        delete(directory);
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        // Children are removed first, because File.delete fails on a directory that still has
        // entries.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
