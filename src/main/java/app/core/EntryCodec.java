/*
 * Text form of one transaction, as a backup holds it: the one-entry JSON array of
 * CashLock.serialize.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class EntryCodec {
    public static String encode(LedgerEntry entry) {
        return new String(CashLock.serialize(Collections.singletonList(entry)), StandardCharsets.UTF_8);
    }
}
