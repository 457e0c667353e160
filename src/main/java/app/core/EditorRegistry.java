/*
 * Opens the commitments store (commitments.db; its row cipher and lookup key derived from the
 * keystore's master key) and runs a Resolver against it on the calling thread. While a resolver
 * runs, current holds the open DataSource, so nested readers (EditorHolder, SettlementList) use
 * the same one. apply runs its resolver inside one transaction. The check methods reject an empty
 * commitment id or a due time that is not positive. writeCommitment puts one commitment, with its
 * settled days, in a backup.
 */
package app.core;

import android.content.Context;
import android.util.JsonWriter;

import java.io.IOException;
import java.security.Key;
import java.util.Map;

public final class EditorRegistry {
    public static final ThreadLocal current = new ThreadLocal();
    public static DataSource source;

    public static synchronized DataSource open(Context context) {
        if (source == null) {
            Key master = FrameCipher.masterKey();
            source = new DataSource(context.getApplicationContext().openOrCreateDatabase("commitments.db", Context.MODE_PRIVATE, null),
                    FrameCipher.derive(master, "commitments"), new CipherKeys(FrameCipher.hmac(master, "commitments_lookup")));
        }
        return source;
    }

    /** Runs resolver against the open store and gives its result. */
    public static synchronized Object load(Context context, Resolver resolver) {
        DataSource store = open(context);
        Object previous = current.get();
        current.set(store);
        try {
            return resolver.resolve(store);
        } finally {
            current.set(previous);
        }
    }

    /** Like load, inside one transaction that is rolled back when resolver throws. */
    public static synchronized Object apply(Context context, Resolver resolver) {
        DataSource store = open(context);
        store.db.beginTransaction();
        try {
            Object result = load(context, resolver);
            store.db.setTransactionSuccessful();
            return result;
        } finally {
            store.db.endTransaction();
        }
    }

    /** Writes record as one object of a backup's commitments array, with the fields of its stored JSON. */
    public static void writeCommitment(JsonWriter writer, CalendarConverter record) throws IOException {
        writer.beginObject().name("id").value(record.id).name("title").value(record.title)
                .name("amount").value(record.amount).name("period").value(record.period).name("start").value(record.start)
                .name("calendar").value(record.schedule.type.name()).name("zone").value(record.schedule.zone.getId())
                .name("reminder").value(record.active).name("lead_time").value(record.leadTime).name("version").value(record.version);
        if (record.end != null) writer.name("end").value(record.end.longValue());
        writer.name("overrides").beginObject();
        for (Map.Entry entry : (Iterable<Map.Entry>) record.overrides.entrySet()) {
            writer.name(entry.getKey().toString()).value((Long) entry.getValue());
        }
        writer.endObject().name("settled").beginArray();
        for (Object day : record.skippedDates) writer.value((Long) day);
        writer.endArray().endObject();
    }

    public static void validateKey(String id) {
        StoreSchema.requireKey(id);
    }

    public static void checkKey(String id) {
        StoreSchema.requireKey(id);
    }

    public static void checkDueDate(long due) {
        if (due <= 0L) throw new IllegalArgumentException("invalid due date");
    }
}
