/*
 * Checks of a settlement before it is recorded: a non-empty commitment id and a positive day.
 */
package app.core;

public final class CommitmentChecks {
    public static void requireKey(String id) {
        StoreSchema.requireKey(id);
    }

    public static void requireDay(long day) {
        if (day <= 0L) throw new IllegalArgumentException("invalid settlement day");
    }
}
