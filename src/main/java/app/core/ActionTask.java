/*
 * Holds one deferred operation. As a CryptoStep, kind 0 applies a batch of drafts to freshly built
 * messages, and any other kind applies one ledger entry to a message. As a JsonValueReader, it
 * creates a store entry for a key only when none exists. The untyped fields are read differently
 * per kind, so constructor arguments must match the path later used.
 */
package app.core;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class ActionTask implements CryptoStep, JsonValueReader {

    /**
     * Always creates kind 1, which takes the single-entry path of execute.
     */
    public ActionTask(int bankId, String systemKey, String memo) {
        this.kind = 1;
        this.bankId = bankId;
        this.systemKey = systemKey;
        this.memo = memo;
    }

    public final int kind;
    public final int bankId;
    public final Object systemKey;
    public final Object memo;

    public ActionTask(Object systemKey, int bankId, Object memo, int kind) {
        this.kind = kind;
        this.systemKey = systemKey;
        this.bankId = bankId;
        this.memo = memo;
    }

    @Override
    public Object apply(CipherKeys keys)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        switch (kind) {
            case 0:
                // For kind 0, systemKey holds the drafts and memo holds a set that collects the
                // key of each draft handled.
                ArrayList<Draft> drafts =
                        (ArrayList<Draft>) systemKey;
                HashSet done =
                        (HashSet) memo;
                int count = drafts.size();
                for (int i = 0; i < count; i++) {
                    Draft draft = drafts.get(i);
                    ParsedSms message = keys.decrypt(draft.name,
                            draft.currency, draft.amount,
                            AmountFormatter.DEFAULT);
                    // A draft whose message cannot be built is skipped and not added to the done
                    // set. A draft that builds is marked done even when it has neither sortKey nor
                    // category.
                    if (message == null) continue;
                    if (draft.sortKey != null)
                        keys.lookup(message, bankId,
                                draft.note, draft.memo,
                                draft.updatedAt,
                                draft.sortKey);
                    if (draft.category != null)
                        keys.apply(message, bankId, draft.category);
                    done.add(CashLock.draftKeyOf(draft));
                }
                return null;
            default:
                ParsedSms message = (ParsedSms) systemKey;
                LedgerEntry entry = (LedgerEntry) memo;
                return keys.apply(message, bankId, entry);
        }
    }

    @Override
    public Object readValue(EntryStore store) {
        String key = (String) systemKey;
        String root = (String) memo;
        int type = bankId;
        Object existing = store.find(key, type);
        // Returns Boolean.FALSE when an entry with this key and type already exists, and otherwise
        // whatever create returns.
        if (existing != null) return Boolean.FALSE;
        return store.put(type, key, root, null);
    }

}
