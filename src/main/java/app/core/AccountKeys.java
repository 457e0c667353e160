/*
 * The cash account, kept beside the bank balances in the app's preferences: a cash state is the
 * cash count, the time it last changed, the time it was written and its cash entries
 * (TimeBudget's start, span, limit and entries). A backup carries it as the same JSON text, which
 * parse reads; fingerprint compares two states without the write time.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountKeys {
    /** A cash count as typed: digits only. */
    public static final Pattern pattern = Pattern.compile("[0-9]+");
    /** How far in the future a restored cash state's times may lie: clocks differ a little. */
    public static final long clockTolerance = 10 * 60 * 1000L;

    public static boolean isEnabled(Context context) {
        return ContextHelper.prefs(context).getBoolean("cash_enabled", false);
    }

    /** Changes with every write of the cash state; null while none was written. */
    public static String cashToken(Context context) {
        SharedPreferences preferences = ContextHelper.prefs(context);
        if (!preferences.contains("cash_state")) return null;
        TimeBudget state = load(preferences);
        return state.digest + ":" + state.limit;
    }

    /** The cash state written in the text; empty text gives an empty state. */
    public static TimeBudget parse(String text) throws JSONException {
        if (text == null || text.trim().isEmpty()) return new TimeBudget(0L, 0L, 0L, new ArrayList());
        JSONObject json = new JSONObject(text);
        ArrayList<LedgerEntry> entries = new ArrayList<>();
        JSONArray array = json.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject e = array.getJSONObject(i);
            entries.add(new LedgerEntry(e.getString("bank"), e.isNull("account") ? null : e.optString("account", null),
                    e.getLong("date"), e.getLong("amount"), e.has("bal") ? e.getLong("bal") : null,
                    e.optString("sig", null), e.optString("content", null)));
        }
        return new TimeBudget(json.getLong("count"), json.getLong("updated"), json.getLong("created"), entries);
    }

    public static TimeBudget load(SharedPreferences preferences) {
        try {
            return parse(preferences.getString("cash_state", null));
        } catch (JSONException e) {
            throw new IllegalStateException("cash state unreadable", e);
        }
    }

    public static void save(SharedPreferences preferences, TimeBudget state) {
        try {
            JSONObject json = new JSONObject().put("count", state.start).put("updated", state.span).put("created", state.limit)
                    .put("entries", new JSONArray(new String(CashLock.serialize(state.entries), StandardCharsets.UTF_8)));
            if (!preferences.edit().putString("cash_state", json.toString()).commit()) throw new IllegalStateException("cash state not saved");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Long fingerprint(TimeBudget state) {
        return state.digest;
    }

    /** The cash as a balance row: the "Cash" bank, its count and the time it last changed; null while cash is off. */
    public static AccountBalance loadAccount(Context context) {
        if (!isEnabled(context)) return null;
        TimeBudget state = load(ContextHelper.prefs(context));
        return new AccountBalance("Cash", state.start, state.span, null, null);
    }

    /**
     * Removes the cash entry of the same account, time and amount and takes its amount back out of
     * the cash count; false when no such entry is stored. A count that would fall below 0 throws
     * NegativeBalanceException and nothing is written.
     */
    public static boolean remove(Context context, LedgerEntry entry) {
        SharedPreferences preferences = ContextHelper.prefs(context);
        TimeBudget state = load(preferences);
        ArrayList<LedgerEntry> kept = new ArrayList<>(state.entries);
        for (int i = 0; i < kept.size(); i++) {
            if (!AmountFormatter.isSameEntry(kept.get(i), entry)) continue;
            kept.remove(i);
            long count = state.start - entry.amount;
            if (count < 0L) throw new NegativeBalanceException(state.start, entry.amount, 0L, -count);
            long now = System.currentTimeMillis();
            save(preferences, new TimeBudget(count, Math.max(now, state.span), now, kept));
            return true;
        }
        return false;
    }

    /** Hands every cash entry, in stored order, to the history's sink. */
    public static void syncAccounts(Context context, JsonSink sink) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        for (LedgerEntry entry : (List<LedgerEntry>) load(ContextHelper.prefs(context)).entries) sink.accept(entry);
    }

    /**
     * The preview of a cash entry of amount at timestamp in place of original (null for a new one):
     * the count it leaves now, whether it changes that count (otherwise only the history changes),
     * and, when the cash then or now would fall below 0, the NegativeBalanceException of that
     * moment (cash before and after the entry, its time). A missing amount or a time beyond the
     * clock tolerance is refused; an original no longer stored throws CashChangedException.
     * current is asked between the steps, and once it fails CancellationException stops the load.
     */
    public static PeriodWindow loadPeriod(Context context, long timestamp, Long amount, LedgerEntry original,
            java.util.function.BooleanSupplier current) {
        if (amount == null || timestamp > System.currentTimeMillis() + clockTolerance) throw new IllegalArgumentException("cash entry unavailable");
        TimeBudget state = load(ContextHelper.prefs(context));
        ArrayList<LedgerEntry> entries = new ArrayList<>(state.entries);
        if (original != null && !entries.removeIf(new FilterPredicate(original, 2))) throw new CashChangedException();
        if (!current.getAsBoolean()) throw new java.util.concurrent.CancellationException();
        long now = state.start - (original == null ? 0L : original.amount) + amount;
        // The cash right after the entry: the count now less every later entry.
        long then = now;
        for (LedgerEntry e : entries) if (e.date > timestamp) then -= e.amount;
        entries.add(new LedgerEntry("Cash", null, timestamp, amount, null, null, null));
        if (!current.getAsBoolean()) throw new java.util.concurrent.CancellationException();
        NegativeBalanceException shortfall = then < 0L || now < 0L
                ? new NegativeBalanceException(then - amount, then, timestamp, -Math.min(then, now)) : null;
        return new PeriodWindow(new TimeBudget(then, state.span, state.limit, entries), now,
                original == null || original.amount != amount, shortfall);
    }

    // The stored calendar region: "int" for Gregorian dates, "ir" (the default) for Jalali ones.
    public static String region(Context context) {
        return context.getSharedPreferences("balance_region", Context.MODE_PRIVATE).getString("region", "ir");
    }
}
