/*
 * Opens the commitments store (commitments.db; its row cipher and lookup key derived from the
 * keystore's master key) and runs a Resolver against it on the calling thread. While a resolver
 * runs, current holds the open DataSource, so nested readers (EditorHolder, SettlementList) use
 * the same one. apply runs its resolver inside one transaction. The check methods reject an empty
 * commitment id or a due time that is not positive.
 */
package app.core;

import android.content.Context;

import java.security.Key;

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

    public static Object query(Context context, Resolver resolver) {
        return load(context, resolver);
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
