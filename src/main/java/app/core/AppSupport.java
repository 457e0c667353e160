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
     * Writes the backup as one JSON document through an EncryptedBackupStream sealed with password,
     * to the document at uri; UiFactory.restoreBackup reads it back. "version" 2, then the saved
     * "balances" (SyncEntries.restore form), the stored "transactions" (JsonExporter.accept), the
     * kept bank messages with what each gave ("sources", JsonHistoryWriter), the "metadata" entries
     * of every kind (JsonExporter.readValue), the "commitments" with their settled days
     * (JsonExporter.resolve), and the "cash" state's text. The stores are readied first
     * (CashLock.prepare); a first pass over the messages into a NullOutputStream counts them, so
     * the second can post progress.
     */
    public static void createBackup(Context context, android.net.Uri uri, String password, LoadResult progress) throws Exception {
        CashLock.prepare(context);
        long[] counted = {0};
        LoadResult posts = progress != null ? progress : new LoadResult(null, new long[1]);
        android.util.JsonWriter dry = new android.util.JsonWriter(new java.io.OutputStreamWriter(new NullOutputStream()));
        dry.beginArray();
        Dispatcher.dispatch(context, 256, new JsonHistoryWriter(posts, counted, 0, dry));
        dry.endArray().close();
        // The platform hands a document's stream out as a FileOutputStream.
        try (java.io.FileOutputStream out = (java.io.FileOutputStream) context.getContentResolver().openOutputStream(uri, "wt");
             EncryptedBackupStream stream = new EncryptedBackupStream(out, password.toCharArray())) {
            android.util.JsonWriter writer = new android.util.JsonWriter(new java.io.OutputStreamWriter(stream, java.nio.charset.StandardCharsets.UTF_8));
            writer.beginObject().name("version").value(2).name("balances").beginArray();
            for (java.util.Map.Entry<String, AccountBalance> e : CashLock.loadSavedBalances(context).entrySet()) {
                AccountBalance b = e.getValue();
                writer.beginObject().name("key").value(e.getKey()).name("name").value(b.bank).name("account").value(b.account)
                        .name("amount").value(b.amount).name("date").value(b.timestamp).name("sender").value(b.details == null ? "" : b.details).endObject();
            }
            JsonExporter exporter = new JsonExporter(writer, 1);
            writer.endArray().name("transactions").beginArray();
            DeviceIds.visitEntries(context, 256, exporter);
            writer.endArray().name("sources").beginArray();
            Dispatcher.dispatch(context, 256, new JsonHistoryWriter(posts, new long[]{0}, progress == null ? 0 : counted[0], writer));
            writer.endArray().name("metadata").beginArray();
            UiFactory.runInTransaction(context, 0, false, false, exporter);
            writer.endArray().name("commitments");
            EditorRegistry.load(context, exporter);
            writer.name("cash").value(ContextHelper.prefs(context).getString("cash_state", null)).endObject().flush();
            stream.finish();
        }
    }
}
