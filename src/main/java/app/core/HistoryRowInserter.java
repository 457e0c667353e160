/*
 * Turns balance snapshots and ledger entries into encrypted rows of the history_csv_rows table,
 * one row per call. Both handle and accept take a number from the shared counter
 * ordinals[0] and encrypt a plaintext payload with store.crypto. They then insert the row with
 * insertOrThrow, so a database failure reaches the caller. The caller keeps the array and sees the
 * advanced counter afterwards. Kind 0 marks balance rows and kind 1 marks movement rows.
 */
package app.core;

import android.content.ContentValues;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryRowInserter implements JsonSink, EntryHandler {
    public final HistoryStore store; public final long[] ordinals;
    public HistoryRowInserter(HistoryStore store, long[] ordinals) { this.store = store; this.ordinals = ordinals; }

    @Override public void handle(BalanceSnapshot balance) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // Example: with ordinals[0] at Long.MAX_VALUE, this call still writes ordinal
        // Long.MAX_VALUE, and every later call on either method stops here.
        if (ordinals[0] < 0) throw new IllegalStateException("residual ordinal exhausted");
        // A negative counter marks the ordinal space as used up.
        long ordinal = ordinals[0]; ordinals[0] = ordinal == Long.MAX_VALUE ? -1 : ordinal + 1;
        // The ordinal is already taken at this point, so a snapshot rejected by validateRange
        // leaves a gap in the sequence.
        HistoryStore.validateRange(balance);
        String bank = balance.bank; String account = balance.account;
        String slot = store.slotFor(bank, account);
        // JSONObject.NULL keeps the account key present as JSON null; putting a plain null would
        // drop the key from the object.
        JSONObject row = new JSONObject().put("version", 1).put("bank", bank)
                .put("account", account == null ? JSONObject.NULL : account)
                .put("fromDate", balance.fromDate).put("toDate", balance.toDate)
                .put("amount", balance.amount).put("movements", balance.movements);
        ContentValues values = new ContentValues();
        values.put("kind", 0); values.put("slot", slot); values.put("date", balance.toDate);
        values.put("ordinal", ordinal);
        // The associated data passed to encrypt is built from the same kind, date, ordinal and
        // slot that are written to the row's columns.
        values.put("payload", store.crypto.encrypt(row.toString(),
                HistoryStore.payloadAad(0, balance.toDate, ordinal, slot)));
        store.database.insertOrThrow("history_csv_rows", null, values);
    }

    @Override public void accept(LedgerEntry entry) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (ordinals[0] < 0) throw new IllegalStateException("movement ordinal exhausted");
        long ordinal = ordinals[0]; ordinals[0] = ordinal == Long.MAX_VALUE ? -1 : ordinal + 1;
        // The check runs after the counter has advanced, so a null entry or an empty bank still
        // uses up an ordinal.
        if (entry == null || entry.bank == null || entry.bank.isEmpty())
            throw new IllegalArgumentException("transaction must have a bank");
        String scopeType = entry.bank; String scopeCode = entry.account;
        String slot = store.slotFor(scopeType, scopeCode);
        ContentValues values = new ContentValues();
        values.put("kind", 1); values.put("slot", slot); values.put("date", entry.date);
        values.put("ordinal", ordinal);
        // The single movement is serialized as a one-element list through BalanceStore.serialize.
        values.put("payload", store.crypto.encrypt(BalanceStore.serialize(
                Collections.singletonList(entry)), HistoryStore.payloadAad(1, entry.date, ordinal, slot)));
        store.database.insertOrThrow("history_csv_rows", null, values);
    }
}
