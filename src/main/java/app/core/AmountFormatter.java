/*
 * Display names and editable amounts. A bank shows under BankPatterns' name for it; an account
 * shows after the account label. format gives an amount as plain text for an input field in the
 * chosen currency, and parse reads such text back into rials. saveRecord writes a cash entry the
 * history dialog added or edited into the cash state that AccountKeys keeps.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.R;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class AmountFormatter {
    /** The parser rule of a message restored from a draft, which names none. */
    public static final int DEFAULT = 1;

    public static String bankDisplayName(Context context, String bank) {
        return BankPatterns.displayName(context, bank);
    }

    // An empty account shows nothing.
    public static String accountName(Context context, String account) {
        if (account == null || account.isEmpty()) return "";
        String text = context.getString(R.string.account_label) + " " + account;
        return UiFactory.isPersian(context) ? UiFactory.persianDigits(text) : text;
    }

    // Plain ASCII text without grouping, so that parse reads it back: 12345 rials give "1234.5"
    // as toman.
    public static String format(Context context, long rials) {
        if (!"toman".equals(CurrencyPrefs.readCurrency(context))) return Long.toString(rials);
        return new BigDecimal(BigInteger.valueOf(rials), 1).stripTrailingZeros().toPlainString();
    }

    /**
     * Reads an amount typed in the chosen currency, in any digits and with any thousands
     * separators, as rials. Toman takes one decimal; signs, more decimals, an empty text or one
     * too large give null.
     */
    public static Long parse(Context context, String text) {
        String plain = UiFactory.normalizeDigits(text).replace(",", "").replace("\u066C", "")
                .replace("\u060C", "").replace('\u066B', '.').trim();
        boolean toman = "toman".equals(CurrencyPrefs.readCurrency(context));
        if (!plain.matches(toman ? "[0-9]+(\\.[0-9]?)?" : "[0-9]+")) return null;
        try {
            return new BigDecimal(plain).movePointRight(toman ? 1 : 0).longValueExact();
        } catch (ArithmeticException e) {
            return null;
        }
    }

    /** Turns the dashboard's cash card on or off; the caller holds the CashLock class monitor. */
    public static void refresh(Context context, boolean enabled) {
        ContextHelper.prefs(context).edit().putBoolean("cash_enabled", enabled).commit();
    }

    // A fingerprint of a cash state's count, time and entries: the first 8 bytes of their SHA-256.
    public static long digest(long start, long span, java.util.List entries) {
        try {
            java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
            sha.update(java.nio.ByteBuffer.allocate(16).putLong(start).putLong(span).array());
            sha.update(CashLock.serialize((java.util.List<LedgerEntry>) entries));
            return java.nio.ByteBuffer.wrap(sha.digest()).getLong();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Two entries are the same transaction when their account, time and amount agree.
    public static boolean isSameEntry(LedgerEntry a, LedgerEntry b) {
        return CashLock.entryKey(a).equals(CashLock.entryKey(b));
    }

    // Cash is counted by hand and has no bank balance, so it takes no part in finding the
    // residual spans of bank accounts.
    public static boolean isIgnored(LedgerEntry entry) {
        return "Cash".equals(entry.bank);
    }

    // Whether the cash entry a dialog edits is still stored as it was loaded; read through the
    // last started screen's context, as the caller has the entry alone.
    public static boolean isCurrent(LedgerEntry original) {
        for (LedgerEntry entry : (java.util.List<LedgerEntry>) AccountKeys.load(ContextHelper.prefs(LockManager.appContext)).entries) {
            if (isSameEntry(entry, original)) return true;
        }
        return false;
    }

    /**
     * Stores a cash entry of amount (signed) at time in place of original (null adds one) and moves
     * the cash count by the difference; a count that would fall below 0 throws
     * NegativeBalanceException and a time in the future IllegalArgumentException, before anything
     * is written. The dialog's note and tags (meta: note, tag list) go to the entry when they differ
     * from those loaded with original (current); those of an original whose identity changed are
     * dropped. The caller holds the CashLock class monitor.
     */
    public static void saveRecord(Context context, LedgerEntry original, long time, long amount, LoadResult current,
            LoadResult meta) throws AnnotationTargetChangedException {
        long now = System.currentTimeMillis();
        if (time > now) throw new IllegalArgumentException("cash entry in the future");
        android.content.SharedPreferences preferences = ContextHelper.prefs(context);
        TimeBudget state = AccountKeys.load(preferences);
        java.util.ArrayList<LedgerEntry> entries = new java.util.ArrayList<>(state.entries);
        if (original != null && !entries.removeIf(e -> isSameEntry(e, original))) throw new CashChangedException();
        long count = state.start - (original == null ? 0L : original.amount) + amount;
        if (count < 0L) throw new NegativeBalanceException(state.start, amount, 0L, -count);
        LedgerEntry entry = new LedgerEntry("Cash", null, time, amount, null, null, null);
        entries.add(entry);
        AccountKeys.save(preferences, new TimeBudget(count, Math.max(now, state.span), now, entries));
        boolean moved = original != null && !isSameEntry(original, entry);
        if (moved) UiFactory.saveRows(context, original, "", new java.util.ArrayList(), () -> true);
        if (moved || current == null || !meta.secondary.equals(current.secondary) || !meta.primary.equals(current.primary)) {
            UiFactory.saveRows(context, entry, (String) meta.secondary, new java.util.ArrayList((java.util.List) meta.primary), () -> true);
        }
    }
}
