/*
 * Strips trailing whitespace from dotted account numbers for two bank names and rewrites every
 * stored place that keys data by bank and account: the balance map, two preference caches,
 * residual-note provenance, and transactional steps handed to other classes. runMigrations drives
 * the pass under the BalanceStore class lock, and migrateDottedAccounts wraps it in a transaction
 * once the "dotted_account_whitespace_v1" flag is unset. When keys collide after normalization,
 * each step keeps one winner by a timestamp rule or merges the values. A failed save throws,
 * rethrown unchecked, so the flag is written only after every step has succeeded.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class KeyBuilder {
    /**
     * Captures four dot-separated digit groups of 1–4, 1–6, 6–12 and 1–3 digits and allows only
     * whitespace after them; "12.345.678901.1 \n" matches with group 1 "12.345.678901.1", while
     * leading whitespace makes the match fail.
     */
    public static final Pattern accountPattern = Pattern.compile("([0-9]{1,4}\\.[0-9]{1,6}\\.[0-9]{6,12}\\.[0-9]{1,3})[ \\t\\n\\x0B\\f\\r]*");

    public static String normalizeAccount(String bank, String account) {
        // Null, any other bank (exact, case-sensitive comparison) or a string that does not match
        // in full is returned unchanged.
        if (account == null || !("Pasargad".equals(bank) || "Wepod".equals(bank))) return account;
        Matcher matcher = accountPattern.matcher(account);
        return matcher.matches() ? matcher.group(1) : account;
    }

    public static String normalizeKey(String key) {
        // Splits at the first '|' only, so any later '|' stays inside the account part; a key with
        // no separator is returned as is.
        int separator = key.indexOf('|');
        // The key is always rebuilt through BalanceStore.accountKey, even when the account did not
        // change.
        return separator < 0 ? key : BalanceStore.accountKey(key.substring(0, separator), normalizeAccount(key.substring(0, separator), key.substring(separator + 1)));
    }

    public static LedgerEntry normalizeEntry(LedgerEntry entry) {
        String account = normalizeAccount(entry.bank, entry.account);
        // Returns the same instance when nothing changes, so callers can test for a change by
        // identity; otherwise it copies the entry with only the account replaced.
        return Objects.equals(account, entry.account) ? entry : new LedgerEntry(entry.bank, account, entry.date, entry.amount, entry.balance, entry.signature, entry.content);
    }

    public static String normalizeRecord(String encoded) {
        // The -1 limit keeps empty trailing fields, so "b|1|2|" still splits into four parts.
        String[] p = encoded.split("\\|", -1);
        // Only the "bank|number|number|account" shape is rewritten; an account containing '|'
        // gives more than four fields and is left alone.
        if (p.length != 4 || !p[1].matches("-?[0-9]+") || !p[2].matches("-?[0-9]+")) return encoded;
        String account = normalizeAccount(p[0], p[3]);
        return Objects.equals(account, p[3]) ? encoded : p[0] + "|" + p[1] + "|" + p[2] + "|" + account;
    }

    public static boolean migrateBalanceKeys(Context context) {
        try {
            LinkedHashMap<String, AccountBalance> old = BalanceStore.loadSavedBalances(context);
            LinkedHashMap<String, AccountBalance> migrated = new LinkedHashMap<>();
            ArrayList<String> keys = new ArrayList<>(old.keySet());
            // Sort order matters because a later entry must have a strictly greater timestamp to
            // replace one already kept, so on a tie the first key in this order wins.
            Collections.sort(keys, new KeyComparator(13));
            boolean changed = false;
            for (String key : keys) {
                AccountBalance balance = old.get(key);
                String newKey = normalizeKey(key);
                String bank = balance.bank;
                String account = balance.account;
                String normalized = normalizeAccount(bank, account);
                // Counts a change when either the map key or the account stored inside the balance
                // differs after normalization.
                changed |= !key.equals(newKey) || !Objects.equals(account, normalized);
                AccountBalance normalizedBalance = new AccountBalance(balance.bank, balance.amount, balance.timestamp, balance.details, normalized);
                AccountBalance existing = migrated.get(newKey);
                long balanceTimestamp = normalizedBalance.timestamp;
                // For a matching bank, "1.2.345678.9 " at time 100 and "1.2.345678.9" at time 200
                // map to the same key and the entry at 200 is kept.
                if (existing == null || balanceTimestamp > existing.timestamp) migrated.put(newKey, normalizedBalance);
            }
            // Saves only when something changed; a failed save throws so the caller never sets the
            // migration flag.
            if (changed && !BalanceStore.saveBalances(context, migrated)) throw new Exception("account balances could not be migrated");
            return changed;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static boolean migrateDottedAccounts(Context context) throws IOException, JSONException {
        // runMigrations takes the same class lock again, which Java monitors allow from the same
        // thread.
        synchronized (BalanceStore.class) {
            if (ContextHelper.prefs(context).getBoolean("dotted_account_whitespace_v1", false))
                return false;
            try (StoreTransaction store = ContextHelper.openTransaction(context)) {
                store.begin();
                // The migrations run against the transaction's context; an exception skips commit
                // and leaves the transaction to close().
                boolean changed = runMigrations(store.getContext());
                store.commit();
                return changed;
            }
        }
    }

    public static boolean repairAccountCache(Context context, String cacheKey, boolean movements) {
        try {
            SharedPreferences preferences = ContextHelper.prefs(context);
            String cached = preferences.getString(cacheKey, null);
            if (cached == null) return false;
            // The cache may hold raw JSON (starting with "{") or an encoded form, but it is always
            // written back encoded.
            JSONObject json = new JSONObject(cached.startsWith("{") ? cached : BalanceStore.decode(cached));
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            // The sort fixes the merge order of keys that collapse into one.
            Collections.sort(keys, new KeyComparator(12));
            JSONObject repaired = new JSONObject();
            boolean changed = false;
            for (String oldKey : keys) {
                String newKey = normalizeKey(oldKey);
                changed |= !oldKey.equals(newKey);
                Object value = json.get(oldKey);
                // The first key to reach a normalized key places its value; later colliding keys
                // are merged into it.
                if (!repaired.has(newKey)) repaired.put(newKey, value);
                else if (movements) {
                    // For movements the values are arrays, and a colliding key's items are
                    // appended to the array already placed, in sorted key order.
                    JSONArray target = repaired.getJSONArray(newKey), source = json.getJSONArray(oldKey);
                    for (int index = 0; index < source.length(); index++) target.put(source.get(index));
                } else {
                    JSONObject targetObject = repaired.optJSONObject(newKey), sourceObject = json.optJSONObject(oldKey);
                    // Otherwise the values are objects timed by "d"; a missing object or field
                    // counts as Long.MIN_VALUE.
                    long targetTime = targetObject == null ? Long.MIN_VALUE : targetObject.optLong("d", Long.MIN_VALUE);
                    // The later time strictly wins: target d=5, source d=9 replaces it, and a tie
                    // keeps the earlier key's value.
                    if ((sourceObject == null ? Long.MIN_VALUE : sourceObject.optLong("d", Long.MIN_VALUE)) > targetTime) repaired.put(newKey, value);
                }
            }
            // commit() writes synchronously, and its failure throws instead of returning a partial
            // result.
            if (changed && !preferences.edit().putString(cacheKey, BalanceStore.encode(repaired.toString())).commit()) throw new Exception("account cache repair could not be saved");
            return changed;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static boolean migrateResidualNotes(Context context) {
        try {
            SharedPreferences preferences = ContextHelper.prefs(context);
            String encoded = preferences.getString("residual_note_provenance", null);
            if (encoded == null) return false;
            JSONObject stored = new JSONObject(BalanceStore.decode(encoded));
            LinkedHashMap<String, String> alias = new LinkedHashMap<>();
            boolean changed = false;
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iterator = stored.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            // Natural key order makes the pass repeatable.
            Collections.sort(keys);
            for (String storedKey : keys) {
                JSONObject payload = new JSONObject(stored.getString(storedKey));
                // A missing or JSON-null account becomes Java null, which normalizeAccount returns
                // unchanged, so that entry is skipped.
                String bank = payload.getString("bank"), account = payload.has("account") && !payload.isNull("account") ? payload.getString("account") : null, normalized = normalizeAccount(bank, account);
                if (Objects.equals(account, normalized)) continue;
                String original = BalanceStore.snapshotKey(new BalanceSnapshot(bank, account, payload.getLong("from"), payload.getLong("to"), payload.getLong("amount"), payload.getInt("movements")));
                // The stored key must equal the key recomputed from the un-normalized payload;
                // otherwise the whole migration throws and nothing is saved.
                if (!storedKey.equals(original)) throw new Exception("residual provenance identity mismatch");
                String replacement = BalanceStore.snapshotKey(new BalanceSnapshot(bank, normalized, payload.getLong("from"), payload.getLong("to"), payload.getLong("amount"), payload.getInt("movements")));
                // The old entry stays in the map; an entry already stored under the new key wins
                // and is not overwritten, but the alias is recorded either way.
                alias.put(storedKey, replacement);
                if (!stored.has(replacement)) { payload.put("account", normalized); stored.put(replacement, payload.toString()); changed = true; }
            }
            // The && skips the transaction entirely when no alias was found.
            changed |= !alias.isEmpty() && (Boolean) ContextHelper.runInTransaction(context, 0, false, true, new SyncEntries(alias, 2));
            if (changed && !preferences.edit().putString("residual_note_provenance", BalanceStore.encode(stored.toString())).commit()) throw new Exception("residual provenance migration could not be saved");
            return changed;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static boolean runMigrations(Context context) {
        try {
            synchronized (BalanceStore.class) {
                boolean accountMarker = ContextHelper.prefs(context).getBoolean("dotted_account_whitespace_v1", false);
                // The non-short-circuit '|' makes every step run even after an earlier one reports
                // a change.
                boolean changed = migrateBalanceKeys(context) | (Boolean) DeviceIds.runLocked(context, false, true, new TaskAdapter(context, 17));
                // These steps run only while the flag read at the start is unset; the other steps
                // repeat on every call.
                if (!accountMarker) changed |= (Boolean) ContextHelper.runInTransaction(context, 0, false, true, new RecordStore(6)) | migrateResidualNotes(context);
                changed |= repairAccountCache(context, "recent_movements", true) | repairAccountCache(context, "history_last_balance", false);
                // The flag is set even when nothing changed, and only after all steps returned
                // without throwing.
                if (!ContextHelper.prefs(context).edit().putBoolean("dotted_account_whitespace_v1", true).commit()) throw new Exception("account migration marker could not be saved");
                return changed;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
