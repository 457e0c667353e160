/*
 * Handles one incoming text payload in one of two modes chosen at construction, and records the
 * result in a shared MergeStats. Mode 0 parses a JSON message record and passes it through
 * Dispatcher to obtain a ParsedSms. It then dispatches each listed transaction and balance against
 * that message before marking the message as restored. Any other mode treats the input as account
 * data and compares it, under a class-wide lock, with the copy held in SharedPreferences. It saves
 * the input only when nothing is stored locally and none of its dates lie beyond the clock
 * tolerance.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SmsProcessor implements BackupCallback {

    /**
     * Selects the branch in restore: 0 restores a message record, and every other value merges
     * account data.
     */
    public final int mode;
    public final Context context;
    /**
     * Receives the outcome flags; restore only ever sets flags and never clears ones its branch
     * does not touch, so a reused instance keeps earlier values.
     */
    public final MergeStats stats;

    @Override
    public final void restore(String input) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        MergeStats syncState = this.stats;
        switch (this.mode) {
            case 0:
                // A malformed document, or a missing sender, arrival or rule, throws JSONException
                // before anything is dispatched.
                JSONObject root = new JSONObject(input);
                String rawAddress = root.getString("sender");
                String rawBody = root.isNull("body") ? null : root.getString("body");
                long arrival = root.getLong("arrival");
                int rule = root.getInt("rule");
                // The message is rebuilt first because every transaction and balance below is
                // attached to the resulting ParsedSms.
                ParsedSms sms = (ParsedSms) Dispatcher.execute(context, new EncryptedPayload(rawAddress,rawBody,arrival,rule));
                // A null result ends handling with messageRestored left unchanged.
                if (sms == null) {
                    return;
                }
                // optJSONArray yields null for a missing key, so an absent list is skipped rather
                // than failing.
                JSONArray transactions = root.optJSONArray("transactions");
                if (transactions != null) {
                    for (int i = 0; i < transactions.length(); i++) {
                        JSONObject entry = transactions.getJSONObject(i);
                        // bal, account, sig and content may be JSON null and become Java null,
                        // while bank, date and amount are required.
                        Long balanceAfter = entry.isNull("bal") ? null : entry.getLong("bal");
                        LedgerEntry tx = new LedgerEntry(entry.getString("bank"), entry.isNull("account") ? null : entry.getString("account"), entry.getLong("date"), entry.getLong("amount"), balanceAfter, entry.isNull("sig") ? null : entry.getString("sig"), entry.isNull("content") ? null : entry.getString("content"));
                        // Each entry is dispatched as an ActionTask with the constant 2, and the
                        // result is cast to Boolean, so a null or non-Boolean result throws and
                        // stops the remaining entries.
                        int bankRule = entry.getInt("parser");
                        ((Boolean) Dispatcher.execute(context, new ActionTask(sms, bankRule, tx, 2))).getClass();
                    }
                }
                JSONArray balances = root.optJSONArray("balances");
                if (balances != null) {
                    for (int i = 0; i < balances.length(); i++) {
                        JSONObject b = balances.getJSONObject(i);
                        int parserid = b.getInt("parser");
                        String accountBank = b.getString("bank");
                        String accountNumber = b.isNull("account") ? null : b.getString("account");
                        long timestamp = b.getLong("date");
                        // Unlike bal above, balance is read without a null check, so a null or
                        // missing value throws JSONException.
                        Long balanceValue = b.getLong("balance");
                        ((Boolean) Dispatcher.execute(context, new PreparedQuery(sms, parserid, accountBank, accountNumber, timestamp, balanceValue))).getClass();
                    }
                }
                // Reached only after every entry was dispatched without an exception.
                syncState.messageRestored = true;
                return;
            default:
                Pattern pattern = AccountKeys.pattern;
                // 1 = applied, 2 = nothing new, 3 = rejected
                int status;
                // Holding the lock makes load, compare and save one step for all code
                // synchronizing on SyncLock.class, so two merges cannot both see empty local data
                // and both save.
                synchronized (SyncLock.class) {
                    TimeBudget incoming = AccountKeys.parse(input);
                    SharedPreferences preferences = ContextHelper.prefs(context);
                    TimeBudget local = AccountKeys.load(preferences);
                    // Empty input, or input whose fingerprint matches the stored data, counts as
                    // nothing new.
                    if (!incoming.hasData() || AccountKeys.fingerprint(incoming).equals(AccountKeys.fingerprint(local))) {
                        status = 2;
                    } else {
                        // Defaults to rejected, and only the empty-local path below can upgrade
                        // it, so differing data never overwrites existing local data.
                        status = 3;
                        if (!local.hasData()) {
                            // If the tolerance adds T milliseconds to the current time N, data
                            // stamped N+T is accepted but N+T+1 is rejected.
                            long limit = System.currentTimeMillis() + AccountKeys.clockTolerance;
                            if (incoming.limit <= limit && incoming.span <= limit) {
                                // reject data dated too far in the future
                                boolean inFuture = false;
                                Iterator iterator = incoming.entries.iterator();
                                while (iterator.hasNext()) {
                                    if (((LedgerEntry) iterator.next()).date > limit) {
                                        inFuture = true;
                                        break;
                                    }
                                }
                                if (!inFuture) {
                                    AccountKeys.save(preferences, incoming);
                                    status = 1;
                                }
                            }
                        }
                    }
                }
                // Status 2 clears both flags, so nothing new reads as neither applied nor
                // rejected.
                syncState.preferencesApplied = status == 1;
                syncState.preferencesRejected = status == 3;
        }
    }

    public SmsProcessor(Context context, MergeStats stats, int mode) {

        this.mode = mode;
        this.context = context;
        this.stats = stats;
    }
}
