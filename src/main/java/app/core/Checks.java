/*
 * The commitments store as settlement readers reach it: current is the DataSource bound to this
 * thread by EditorRegistry, and runInContext runs a resolver against the store in one transaction.
 */
package app.core;

import android.content.Context;

public final class Checks {
    public static final ThreadLocal current = EditorRegistry.current;

    public static Object runInContext(Context context, Resolver resolver) {
        return EditorRegistry.apply(context, resolver);
    }

    /** A commitment id to delete: not empty. */
    public static void requireName(String id) {
        StoreSchema.requireKey(id);
    }
}
