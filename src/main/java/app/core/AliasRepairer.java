/*
 * Handles one backed-up alias record, given as JSON with a "key". It works out the destination key
 * the alias should point to and inserts an encrypted alias row for it, unless the record is
 * skipped or the alias already exists.
 */
package app.core;

import android.content.ContentValues;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AliasRepairer implements BackupCallback {
    public final boolean strict;
    public final EventStore store;
    public final int kind;

    public AliasRepairer(boolean strict, EventStore store, int kind) {
        this.strict = strict;
        this.store = store;
        this.kind = kind;
    }

    @Override
    public void restore(String value) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        JSONObject item = new JSONObject(value);
        String key = item.getString("key");
        // In strict mode, keys starting with "s:cash:" are skipped both here and again after
        // resolution.
        if (strict && key.startsWith("s:cash:")) return;
        String destination = store.lookup(key, true);
        String strictKey = KeyBuilder.normalizeRecord(key);
        // When the flag-true lookup finds nothing, the key is already normalised and no entry
        // exists for it, there is nothing to repair.
        if (destination == null && strictKey.equals(key) && store.findEntry(key, kind) == null) return;
        if (destination == null) {
            destination = store.lookup(key, false);
            // If the flag-false lookup gives back the key unchanged, the normalised key is tried
            // instead, first with flag true and then with flag false.
            if (destination.equals(key)) {
                destination = store.lookup(strictKey, true);
                if (destination == null) destination = store.lookup(strictKey, false);
            }
        }
        if (strict && destination.startsWith("s:cash:")) return;
        if (store.hasAlias(destination, kind)) return;
        // The digest covers kind and destination, so the same destination under another kind gets
        // its own source_digest. The digest's UTF-8 bytes are passed to the cipher along with the
        // JSON payload.
        String sourceDigest = store.digest("metadata-repair-destination\n" + kind + "\n" + destination);
        ContentValues values = new ContentValues();
        values.put("source_digest", sourceDigest);
        values.put("payload", store.cipher.encrypt(new JSONObject().put("kind", kind).put("key", destination).toString(), UiFactory.utf8(sourceDigest)));
        // `insertOrThrow` raises an SQLException instead of silently skipping a row it cannot
        // insert.
        store.db.insertOrThrow("aliases", null, values);
    }
}
