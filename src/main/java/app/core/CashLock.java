/*
 * The balances side of the app, and the class whose monitor guards the stores. It reads the bank
 * SMS of the phone's inbox (content://sms), keeps each account's latest balance, saves the
 * balances in the app's preferences, and answers the dashboard's questions about them: which
 * accounts the user excluded from the total, how they sort, and which balance is stale (older
 * than the "stale_days" setting).
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Telephony;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashLock {
    public static final long DAY = 86400000L;

    /** Flags the stores' callers read under the class monitor. */
    public static boolean active;
    /** Whether the app lock was on when the main screen started. */
    public static boolean locked;

    public static void initialize(Context activity) {
        locked = ContextHelper.prefs(activity).getBoolean("lock_enabled", false);
        appContext = activity.getApplicationContext();
    }

    /** The app's context as the main screen started it; the cash listeners are told through it. */
    public static Context appContext;

    public static boolean canReadSms(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCommitmentsCardEnabled(Context context) {
        return ContextHelper.prefs(context).getBoolean("show_commitments", true);
    }

    /** Every stored commitment, read a page of definitions at a time in the order they were first saved. */
    public static List<CalendarConverter> loadCommitments(Context context) {
        ArrayList<CalendarConverter> all = new ArrayList<>();
        long afterId = 0L;
        while (true) {
            // The snapshot's timestamp is the last row id read and complete tells that more rows follow.
            ItemSnapshot page = (ItemSnapshot) EditorRegistry.load(context, new DefinitionPageLoader(afterId));
            all.addAll(page.items);
            if (!page.complete) return all;
            afterId = page.timestamp;
        }
    }

    public static boolean isBalanceHidden(Context context) {
        return ContextHelper.prefs(context).getBoolean("balances_hidden", false);
    }

    // Days after which a balance counts as stale; 0 turns the rule off.
    public static int getStaleDays(Context context) {
        return ContextHelper.prefs(context).getInt("stale_days", 7);
    }

    // Whole days since the balance's time; a balance of the future counts as 0 days old.
    public static int staleDays(Context context, long time) {
        return (int) (Math.max(0L, System.currentTimeMillis() - time) / DAY);
    }

    // A balance with no time (0 or less) is never stale.
    public static boolean isStale(Context context, long time) {
        int days = getStaleDays(context);
        return days > 0 && time > 0 && staleDays(context, time) >= days;
    }

    // "bank|account", or the bank alone for a balance without an account number.
    public static String accountKey(String bank, String account) {
        return account == null ? bank : bank + "|" + account;
    }

    public static boolean isExcluded(HashSet excluded, String key) {
        return excluded.contains(key);
    }

    public static HashSet readExcluded(Context context) {
        return new HashSet(ContextHelper.prefs(context).getStringSet("excluded_accounts", Collections.emptySet()));
    }

    // Drops the excluded keys that no longer name a shown account, so stale exclusions do not
    // count.
    public static void pruneExcluded(LinkedHashMap accounts, HashSet excluded) {
        excluded.retainAll(accounts.keySet());
    }

    // Sort modes as the dashboard stores them: 1 balance high first, 2 balance low first, 3 newest
    // first, 4 oldest first. Ties keep their order.
    public static void sortRecords(ArrayList records, int mode) {
        Collections.sort((ArrayList<AccountBalance>) records, (a, b) -> mode == 1 ? Long.compare(b.amount, a.amount)
                : mode == 2 ? Long.compare(a.amount, b.amount)
                : mode == 3 ? Long.compare(b.timestamp, a.timestamp)
                : mode == 4 ? Long.compare(a.timestamp, b.timestamp) : 0);
    }

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    // Identity of one transaction: its account, time and amount.
    public static String entryKey(LedgerEntry entry) {
        return "e:" + accountKey(entry.bank, entry.account) + "|" + entry.date + "|" + entry.amount;
    }

    // Identity of one residual span, the same for every field it was built from.
    public static String snapshotKey(BalanceSnapshot snapshot) {
        return "r:" + accountKey(snapshot.bank, snapshot.account) + "|" + snapshot.fromDate + "|" + snapshot.toDate
                + "|" + snapshot.amount + "|" + snapshot.movements;
    }

    // Identity of a message draft: its sender, time and text.
    public static String draftKeyOf(Draft draft) {
        return "d:" + draft.name + "|" + draft.amount + "|" + draft.currency;
    }

    // Hex SHA-256 of the account key, so an account can be compared without being stored.
    public static String digestOf(String bank, String account) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(accountKey(bank, account).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Transactions as the JSON array a backup holds them in, UTF-8.
    public static byte[] serialize(List<LedgerEntry> entries) {
        JSONArray array = new JSONArray();
        try {
            for (LedgerEntry e : entries) {
                JSONObject o = new JSONObject().put("bank", e.bank).put("date", e.date).put("amount", e.amount);
                if (e.account != null) o.put("account", e.account);
                if (e.balance != null) o.put("bal", e.balance);
                if (e.signature != null) o.put("sig", e.signature);
                if (e.content != null) o.put("content", e.content);
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The saved balances, keyed by accountKey, in saved order; empty when none are saved. */
    public static LinkedHashMap<String, AccountBalance> loadSavedBalances(Context context) {
        LinkedHashMap<String, AccountBalance> balances = new LinkedHashMap<>();
        String saved = ContextHelper.prefs(context).getString("balances", null);
        if (saved == null) return balances;
        try {
            JSONObject json = new JSONObject(decode(saved));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject b = json.getJSONObject(key);
                balances.put(key, new AccountBalance(b.getString("bank"), b.getLong("amount"), b.getLong("date"),
                        b.optString("sender", null), b.isNull("account") ? null : b.getString("account")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("saved balances unreadable", e);
        }
        return balances;
    }

    public static boolean saveBalances(Context context, LinkedHashMap<String, AccountBalance> balances) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, AccountBalance> e : balances.entrySet()) {
                AccountBalance b = e.getValue();
                json.put(e.getKey(), new JSONObject().put("bank", b.bank).put("amount", b.amount).put("date", b.timestamp)
                        .put("sender", b.details).put("account", b.account == null ? JSONObject.NULL : b.account));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return ContextHelper.prefs(context).edit().putString("balances", encode(json.toString())).commit();
    }

    // Forgets the saved balances and how far the inbox was read, so the next scan reads it whole;
    // force (the reset's "Also delete cash notes") also drops the caches read from the SMS (recent
    // movements, last history balances) and the notes of the differences with their provenance.
    public static void resetBalances(Context context, boolean force) {
        SharedPreferences.Editor editor = ContextHelper.prefs(context).edit().remove("balances").remove("last_sms_date");
        if (force) editor.remove("recent_movements").remove("history_last_balance").remove("residual_note_provenance");
        editor.commit();
        if (force) UiFactory.runInTransaction(context, 1, true, false, store -> {
            boolean removed = false;
            StorePage page;
            long offset = 0L;
            do {
                page = store.readPage(1, offset);
                for (TaggedEntry entry : (List<TaggedEntry>) page.entries) {
                    if (entry.label.startsWith("r:")) removed |= store.remove(entry);
                }
                offset = page.timestamp;
            } while (page.active);
            return removed;
        });
    }

    /**
     * Reads the bank SMS that came since the last scan into balances, keeping per account the
     * balance of its newest message, and saves the result. State 1 with the number of balance
     * messages read, or state 0 when the inbox cannot be read.
     */
    public static Outcome computeBalances(Context context, LinkedHashMap balances, ProgressCallback progress) {
        return scanInbox(context, balances, ContextHelper.prefs(context).getLong("last_sms_date", 0L), progress);
    }

    // The reread: every bank SMS of the inbox again, the saved balances kept.
    public static Outcome computeBalancesFast(Context context, LinkedHashMap balances, ProgressCallback progress) {
        return scanInbox(context, balances, 0L, progress);
    }

    // After a reset: the balances as saved by the rescan.
    public static Outcome fallbackBalances(Context context, ProgressCallback progress) {
        return new Outcome(1, loadSavedBalances(context).size());
    }

    // The saved balances brought up to date with the inbox, for the onboarding's prepared cache.
    public static Outcome loadSnapshots(Context context, LinkedHashMap balances, ProgressCallback progress) {
        balances.putAll(loadSavedBalances(context));
        return computeBalances(context, balances, progress);
    }

    // The balance a message of a known bank reports, or null for an unknown sender or a message
    // without a readable balance.
    private static AccountBalance readBalance(String address, String body, long date) {
        String bank = BankPatterns.bankFor(address);
        if (bank == null) return null;
        LedgerEntry entry = SmsParser.parse(bank, body, date);
        if (entry == null || entry.balance == null) return null;
        return new AccountBalance(bank, entry.balance, date, address, entry.account);
    }

    // The balance (or else the amount) a message of this bank gives, as a size; -1 when the body
    // cannot be read.
    public static long parseAmount(String bank, String body) {
        LedgerEntry entry = SmsParser.parse(bank, body, 0L);
        return entry == null ? -1L : Math.abs(entry.balance != null ? entry.balance : entry.amount);
    }

    // Keeps the note of a residual span under its snapshotKey (kind 1; an empty text removes it),
    // and the span's fields under the same key in "residual_note_provenance", from which
    // KeyBuilder rebuilds the key when an account's form changes.
    public static void writeResidualNote(Context context, BalanceSnapshot snapshot, String text) {
        String key = snapshotKey(snapshot);
        if (UiFactory.normalizeValue(text) != null) {
            SharedPreferences preferences = ContextHelper.prefs(context);
            String encoded = preferences.getString("residual_note_provenance", null);
            try {
                JSONObject stored = encoded == null ? new JSONObject() : new JSONObject(decode(encoded));
                stored.put(key, new JSONObject().put("bank", snapshot.bank).put("account", snapshot.account == null ? JSONObject.NULL : snapshot.account)
                        .put("from", snapshot.fromDate).put("to", snapshot.toDate).put("amount", snapshot.amount)
                        .put("movements", snapshot.movements).toString());
                if (!preferences.edit().putString("residual_note_provenance", encode(stored.toString())).commit()) {
                    throw new IllegalStateException("residual provenance not saved");
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        ContextHelper.applyTagged(context, 1, key, text, null, UiFactory.normalizeValue(text) == null);
    }

    // Every tag given so far (kind 4 of the metadata store), each once, in the store's order: the
    // note dialog's suggestions and the history filter's tag choices. Empty while the store has
    // no owner.
    public static List<String> loadSuggestions(Context context) {
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        UiFactory.runInTransaction(context, 4, false, false, store -> {
            StorePage page;
            long offset = 0L;
            do {
                page = store.readPage(4, offset);
                for (TaggedEntry entry : (List<TaggedEntry>) page.entries) tags.addAll(entry.tags);
                offset = page.timestamp;
            } while (page.active);
            return null;
        });
        return new ArrayList<>(tags);
    }

    // A residual entry stands for a balance change that no message explains: it is of a bank
    // account (not cash) and has neither a message signature nor a message text.
    public static boolean isResidual(LedgerEntry entry) {
        return !"Cash".equals(entry.bank) && entry.signature == null && entry.content == null;
    }

    // Readies the stores before a reader looks into them: the transactions an older version kept
    // in "balance_data" (LegacyTransactionStore) move into the transactions store once, only those
    // not stored yet, and the old copy is removed; then the one-time migration of dotted account
    // numbers runs, so every key read afterwards has its normalized form. This monitor is taken
    // before the migration's BalanceStore one, the order the migration's own steps take.
    public static void prepare(Context context) {
        synchronized (CashLock.class) {
            try {
                SharedPreferences data = UiFactory.storageContext(context).getSharedPreferences("balance_data", Context.MODE_PRIVATE);
                LegacyTransactionStore legacy = new LegacyTransactionStore(context, data);
                if (legacy.manifestJson != null || legacy.transactionsJson != null) {
                    DeviceIds.runLocked(context, false, true, scanner -> {
                        DeviceIds.forEach(legacy, new TransactionApplier(new LocalContextDb(scanner), new long[]{scanner.begin()}, new long[1],
                                new LinkedHashMap(), new HashSet(), new LinkedHashMap(), new HashSet()));
                        scanner.flush();
                        return null;
                    });
                    legacy.clearLegacyStore(data);
                }
                KeyBuilder.migrateDottedAccounts(context);
            } catch (java.io.IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // The accounts the history can be filtered by: the keys of the saved balances, in saved order.
    public static ArrayList<String> readChoices(Context context) {
        return new ArrayList<>(loadSavedBalances(context).keySet());
    }

    /** Bumped by notifyCashChanged, so a reader can tell that the cash state changed since it looked. */
    public static volatile long cashChanges;

    // The listener of the cash: the widgets are redrawn, as after a bank refresh.
    public static void notifyCashChanged() {
        cashChanges++;
        if (appContext != null) com.solnorel.balance.BalanceWidgetProvider.update(appContext);
    }

    // The widget's balances: the saved ones brought up to date with the inbox, which the scan saves.
    public static Outcome loadWidgetState(Context context) {
        return computeBalances(context, loadSavedBalances(context), null);
    }

    /** Whether the transactions store holds any transaction, as refreshHistoryUsableSourceInMemory last found. */
    public static boolean historyUsable;

    // The store of the SMS history, which load fills from the inbox.
    public static SmsHistory openStore(Context context, ProgressCallback progress) {
        return new SmsHistory(context);
    }

    /** Every transaction that the bank SMS of the inbox give, oldest first; empty when the inbox cannot be read. */
    public static ArrayList<LedgerEntry> loadSmsHistory(Context context) {
        ArrayList<LedgerEntry> entries = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE}, null, null, "date ASC")) {
            while (c != null && c.moveToNext()) {
                String bank = BankPatterns.bankFor(c.getString(0));
                LedgerEntry entry = bank == null ? null : SmsParser.parse(bank, c.getString(1), c.getLong(2));
                if (entry != null) entries.add(entry);
            }
        }
        return entries;
    }

    // Adds the entries that are not stored yet, in their order; the stored ones (a restore's too) stay.
    public static void saveHistory(Context context, List<LedgerEntry> entries) {
        DeviceIds.runLocked(context, false, true, scanner -> {
            LocalContextDb stored = new LocalContextDb(scanner);
            long ordinal = scanner.begin();
            for (LedgerEntry entry : entries) if (stored.find(entry) == null) stored.insert(ordinal++, entry);
            scanner.notifyChange();
            return true;
        });
    }

    public static void refreshHistoryUsableSourceInMemory(Context context) {
        Long count = (Long) DeviceIds.runLocked(context, true, false,
                scanner -> DeviceIds.countRecords(scanner.database));
        historyUsable = count != null && count > 0L;
    }

    // Reports each message read as counted progress of the messages to read.
    private static Outcome scanInbox(Context context, LinkedHashMap balances, long after, ProgressCallback progress) {
        int read = 0;
        long newest = after;
        ArrayList<Object[]> messages = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE},
                "date > ?", new String[]{Long.toString(after)}, "date ASC")) {
            if (c == null) return new Outcome(0, 0);
            while (c.moveToNext()) {
                if (progress != null) progress.onProgress(c.getPosition() + 1, c.getCount());
                String address = c.getString(0), body = c.getString(1);
                long date = c.getLong(2);
                newest = Math.max(newest, date);
                if (BankPatterns.bankFor(address) != null) messages.add(new Object[]{address, body, date});
                AccountBalance balance = readBalance(address, body, date);
                if (balance == null) continue;
                read++;
                String key = accountKey(balance.bank, balance.account);
                AccountBalance kept = (AccountBalance) balances.get(key);
                if (kept == null || date >= kept.timestamp) balances.put(key, balance);
            }
        } catch (RuntimeException e) {
            return new Outcome(0, 0);
        }
        saveBalances(context, balances);
        try {
            Dispatcher.keepMessages(context, messages);
        } catch (Exception e) {
            android.util.Log.w("Balance", "message sources not kept", e);
        }
        ContextHelper.prefs(context).edit().putLong("last_sms_date", newest).commit();
        return new Outcome(1, read);
    }
}
