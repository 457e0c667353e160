/*
 * Reads encrypted inbox source records from a SQLite "sources" table. The constructor checks store
 * metadata, builds a keyed digester from an unwrapped 32-byte key and opens the row cipher.
 * findSource locates one row by id and physical digest and passes it to readRecord. readRecord
 * decrypts the row, checks its JSON shape, and recomputes both digests from the decrypted fields
 * to confirm they match the stored columns. Checked exceptions are rethrown unchecked through
 * sneakyThrow.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.util.Arrays;

import org.json.JSONObject;

public final class SourceStore {
    public final SQLiteDatabase database;
    public final CipherKeys hasher;
    public final FrameCipher store;
    public boolean closed;

    public SourceStore(SQLiteDatabase sqLiteDatabase) {
        try {
            this.database = sqLiteDatabase;
            // The store must be marked ready with "1" before any key material is read; otherwise
            // construction fails.
            if (!"1".equals(StoreSchema.readMeta(sqLiteDatabase, "ready"))) {
                throw new Exception("incomplete source store");
            }
            String indexKey = StoreSchema.readMeta(sqLiteDatabase, "index_key");
            String rowKey = StoreSchema.readMeta(sqLiteDatabase, "row_key");
            String revision = StoreSchema.readMeta(sqLiteDatabase, "revision");
            // The revision is only required to be present and non-empty; its value is not used
            // further here.
            if (indexKey == null || rowKey == null || revision == null || revision.isEmpty()) {
                throw new Exception("incomplete source store");
            }
            FrameCipher frame = null;
            byte[] key = null;
            try {
                // Base64 flag 2 is NO_WRAP. The unwrapped key must decode to exactly 32 bytes.
                key = Base64.decode(KeyVault.unwrap(indexKey), 2);
                if (key.length != 32) {
                    throw new Exception("invalid source lookup key");
                }
                this.hasher = new CipherKeys(key);
                this.store = frame = FrameCipher.open(rowKey, "sources");
            }
            catch (Throwable e) {
                if (key != null) {
                    Arrays.fill(key, (byte) 0);
                }
                if (frame != null) {
                    frame.close();
                }
                throw e;
            }
            Arrays.fill(key, (byte) 0);
        }
        catch (Throwable e) {
            // The original exception type escapes unchanged, even when checked.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns a record rebuilt from the stored row, not the argument. The row must match both the
     * id and the physical digest, or an IllegalStateException is thrown.
     */
    public final ArchiveWriter findSource(ArchiveWriter archiveWriter) {
        if (archiveWriter == null) {
            throw new NullPointerException("source");
        }
        String[] columns = StoreSchema.SOURCE_COLUMNS;
        String[] args = new String[]{Long.toString(archiveWriter.id), archiveWriter.physicalDigest};
        Cursor cursor = this.database.query("sources", columns, "id=? AND physical_digest=?", args, null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                throw new IllegalStateException("source is not retained");
            }
            ArchiveWriter record = readRecord(cursor);
            return record;
        }
        finally {
            // The cursor is closed even when readRecord throws on a corrupt or mismatched row.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Columns are read by position: id, physical digest, content digest, then ciphertext. The
     * order must match StoreSchema.SOURCE_COLUMNS.
     */
    public final ArchiveWriter readRecord(Cursor cursor) {
        try {
            String nf = "source\n";
            long rowId = cursor.getLong(0);
            String storedPhysical = cursor.getString(1);
            StoreSchema.requireText(storedPhysical, "physical digest");
            String storedContent = cursor.getString(2);
            StoreSchema.requireText(storedContent, "content digest");
            // Decryption receives "source\n" plus this row's stored physical digest, so the
            // ciphertext is read under a context naming its own row.
            String payload = this.store.decrypt(cursor.getString(3), nf.concat(storedPhysical));
            JSONObject json = new JSONObject(payload);
            // Extra or missing JSON keys reject the record.
            StoreSchema.requireExactKeys(json, new String[] { "bank", "sender", "arrival", "body", "rule" });
            String bank = StoreSchema.requireString(json, "bank");
            String sender = StoreSchema.requireString(json, "sender");
            long arrival = StoreSchema.requireLong(json, "arrival");
            String body = StoreSchema.readText(json, "body");
            int rule = StoreSchema.requireInt(json, "rule");
            if (!bank.equals(BankPatterns.bankFor(sender))) {
                throw new Exception("source bank mismatch");
            }
            // Two messages with the same sender and body but arrivals 1000 and 2000 give the same
            // content digest inputs but different physical digest inputs. The content digest
            // ignores arrival time.
            String physicalDigest = this.hasher.digest("physical", sender, Long.toString(arrival, 10), body);
            String contentDigest = this.hasher.digest("content", sender, body);
            if (!storedPhysical.equals(physicalDigest) || !storedContent.equals(contentDigest)) {
                throw new Exception("source identity does not match payload");
            }
            return new ArchiveWriter(rowId, storedPhysical, bank, sender, arrival, body, rule);
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as-is. The RuntimeException return
        // type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
