/*
 * Work the reminder job does for one queued commitment id: its reminder is brought in line with
 * the stored commitment (alarm set, moved or cancelled; a passed reminder shown). createBackup writes
 * the encrypted backup document that UiFactory.restoreBackup reads.
 */
package app.core;

import android.content.Context;

public final class AppSupport {
    public static void clearReminder(Context context, String id, StopSignal stop) {
        UiFactory.applyCommitment(context, id, UiFactory.loadCommitment(context, id, stop), stop);
    }

    /**
     * Writes this device's saved balances and stored transactions as one JSON document ("version"
     * 1, "balances" in SyncEntries.restore form, "transactions" in CashLock.serialize form)
     * through an EncryptedBackupStream sealed with password, to the document at uri;
     * UiFactory.restoreBackup reads it back.
     */
    public static void createBackup(Context context, android.net.Uri uri, String password, LoadResult progress) throws Exception {
        java.util.ArrayList<LedgerEntry> entries = new java.util.ArrayList<>();
        DeviceIds.visitEntries(context, 256, entries::add);
        org.json.JSONArray balances = new org.json.JSONArray();
        for (java.util.Map.Entry<String, AccountBalance> e : CashLock.loadSavedBalances(context).entrySet()) {
            AccountBalance b = e.getValue();
            balances.put(new org.json.JSONObject().put("key", e.getKey()).put("name", b.bank)
                    .put("account", b.account == null ? org.json.JSONObject.NULL : b.account).put("amount", b.amount)
                    .put("date", b.timestamp).put("sender", b.details == null ? "" : b.details));
        }
        org.json.JSONObject backup = new org.json.JSONObject().put("version", 1).put("balances", balances)
                .put("transactions", new org.json.JSONArray(new String(CashLock.serialize(entries), java.nio.charset.StandardCharsets.UTF_8)));
        // The platform hands a document's stream out as a FileOutputStream.
        try (java.io.FileOutputStream out = (java.io.FileOutputStream) context.getContentResolver().openOutputStream(uri, "wt");
             EncryptedBackupStream stream = new EncryptedBackupStream(out, password.toCharArray())) {
            stream.write(backup.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            stream.finish();
        }
    }
}
