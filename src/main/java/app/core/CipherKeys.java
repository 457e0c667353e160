/*
 * Keyed digester of a store, and the writing side of a source store. digest gives the Base64 of
 * HMAC-SHA256 over its parts, each part preceded by its UTF-8 length, so ("ab", "c") and
 * ("a", "bc") never collide; the key is copied, so the caller may wipe its array. Built over an
 * open SourceStore, decrypt retains one bank message in the sources table, sealed as
 * SourceStore.readRecord opens it, and gives it back as a ParsedSms with its row id.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class CipherKeys {
    public final SecretKeySpec digestKey;
    /** The source store written to; null for a bare digester. */
    public final SourceStore source;

    public CipherKeys(byte[] key) {
        this.digestKey = new SecretKeySpec(key, "HmacSHA256");
        this.source = null;
    }

    public CipherKeys(SourceStore source) {
        this.digestKey = source.hasher.digestKey;
        this.source = source;
    }

    public final String digest(String... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(digestKey);
            for (String part : parts) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                mac.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                mac.update(bytes);
            }
            return Base64.encodeToString(mac.doFinal(), Base64.NO_WRAP);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Retains the message of sender, unless a row with the same physical digest (sender, arrival
     * and body) is already there, and returns it. A sender of no known bank, or a message without
     * a body, is not retained and gives null.
     */
    public final ParsedSms decrypt(String sender, String body, long arrival, int rule) throws JSONException {
        String bank = BankPatterns.bankFor(sender);
        if (bank == null || body == null) return null;
        String physical = digest("physical", sender, Long.toString(arrival, 10), body);
        try (Cursor cursor = source.database.query("sources", new String[]{"id"}, "physical_digest=?", new String[]{physical}, null, null, null, "1")) {
            if (cursor.moveToFirst()) return new ParsedSms(cursor.getLong(0), sender, body, arrival, rule);
        }
        String payload = new JSONObject().put("bank", bank).put("sender", sender).put("arrival", arrival)
                .put("body", body).put("rule", rule).toString();
        ContentValues values = new ContentValues();
        values.put("physical_digest", physical);
        values.put("content_digest", digest("content", sender, body));
        values.put("payload", source.store.encrypt(payload, "source\n" + physical));
        long id = source.database.insertOrThrow("sources", null, values);
        return new ParsedSms(id, sender, body, arrival, rule);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
