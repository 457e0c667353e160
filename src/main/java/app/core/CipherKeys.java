/*
 * Keyed digester of a store, and the writing side of a source store. digest gives the Base64 of
 * HMAC-SHA256 over its parts, each part preceded by its UTF-8 length, so ("ab", "c") and
 * ("a", "bc") never collide; the key is copied, so the caller may wipe its array. Built over an
 * open SourceStore, decrypt retains one bank message in the sources table, sealed as
 * SourceStore.readRecord opens it, and gives it back as a ParsedSms with its row id; apply and
 * lookup record a transaction and a balance observed in such a message.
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

    /** The metadata that format reads; null unless built over one. */
    public MetadataLookup notes;

    public CipherKeys(MetadataLookup notes) {
        this.digestKey = null;
        this.source = null;
        this.notes = notes;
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

    /**
     * Records a transaction that parser rule read from sms, unless the same one is recorded for it
     * already; true when it was new.
     */
    public final Boolean apply(ParsedSms sms, int parser, LedgerEntry entry) throws JSONException {
        return observe("transaction_observations", sms, new JSONObject().put("parser", parser).put("bank", entry.bank)
                .put("account", entry.account).put("date", entry.date).put("amount", entry.amount)
                .put("bal", entry.balance).put("sig", entry.signature).put("content", entry.content));
    }

    /** Records a balance that parser rule read from sms, as apply does a transaction. */
    public final Boolean lookup(ParsedSms sms, int parser, String bank, String account, long date, long balance) throws JSONException {
        return observe("balance_observations", sms, new JSONObject().put("parser", parser).put("bank", bank)
                .put("account", account).put("date", date).put("balance", balance));
    }

    /**
     * Keeps one observation of the message in table: its JSON (null fields left out) sealed under
     * a digest of the message's row id and that JSON, which also finds the same observation again.
     */
    public final Boolean observe(String table, ParsedSms sms, JSONObject observation) {
        String payload = observation.toString();
        String digest = digest(table, Long.toString(sms.id, 10), payload);
        try (Cursor cursor = source.database.query(table, new String[]{"id"}, "digest=?", new String[]{digest}, null, null, null, "1")) {
            if (cursor.moveToFirst()) return Boolean.FALSE;
        }
        ContentValues values = new ContentValues();
        values.put("source_id", sms.id);
        values.put("digest", digest);
        values.put("payload", source.store.encrypt(payload, table + "\n" + digest));
        source.database.insertOrThrow(table, null, values);
        return Boolean.TRUE;
    }

    /** The note filed on key (metadata kind 1), or null when it has none. */
    public final String format(String key) {
        return notes.note(key, 1);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
