/*
 * Reads what the user filed on one ledger entry: its note (metadata kind 1) and its tags, as a
 * LoadResult whose secondary is the note and primary the tags, for the entry dialog to open with.
 */
package app.core;

import android.content.Context;

public final class LedgerUtil {
    public static LoadResult loadAnnotation(Context context, LedgerEntry entry) {
        String key = CashLock.entryKey(entry);
        try (MetadataLookup lookup = MetadataLookup.open(context)) {
            return new LoadResult(lookup.note(key, 1), lookup.tags(key));
        }
    }
}
