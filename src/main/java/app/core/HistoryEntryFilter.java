/*
 * Decides whether one balance snapshot belongs in the filtered history and passes matches to sink.
 * The checks run cheapest first: the sign of amount against the direction in range.index, then the
 * converted date against the optional bounds in range.data and range.owner. Only when search terms
 * are selected does it build a localized search text from bank, currency, type, dates and note.
 * Nothing is forwarded while pending has items.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class HistoryEntryFilter implements EntryHandler {
    public final HistoryActivity activity;
    public final ArrayList pending;
    public final Context context;
    public final ProgressReporter range;
    public final boolean newestFirst;
    public final ArrayList selected;
    public final CipherKeys formatter;
    public final HistoryRowInserter sink;

    public HistoryEntryFilter(HistoryActivity activity, ArrayList pending, Context context, ProgressReporter range, boolean newestFirst, ArrayList selected, CipherKeys formatter, HistoryRowInserter sink) {
        this.activity = activity;
        this.pending = pending;
        this.context = context;
        this.range = range;
        this.newestFirst = newestFirst;
        this.selected = selected;
        this.formatter = formatter;
        this.sink = sink;
    }

    @Override // app.core.EntryHandler
    public final void handle(BalanceSnapshot snapshot) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        long date = snapshot.toDate;
        long amount = snapshot.amount;
        // Any pending item suppresses forwarding for every snapshot.
        if (!this.pending.isEmpty()) {
            return;
        }
        // An entry passes when it fits the direction, the date bounds and every selected search term
        boolean matches = true;
        ProgressReporter reporter = this.range;
        int direction = reporter.index;
        // Direction 1 keeps positive amounts and -1 keeps negative ones. A zero amount passes only
        // under another direction value, so amount 0 with direction 1 fails.
        if ((direction == 1 && amount <= 0) || (direction == -1 && amount >= 0)) {
            matches = false;
        } else {
            int[] parts = HistoryActivity.dateParts(date);
            int year = parts[0];
            boolean newest = this.newestFirst;
            // newestFirst is passed both to this conversion and later to monthName.
            JalaliDate ofDate = JalaliDate.ofDate(year, parts[1], parts[2], newest);
            JalaliDate minDate = (JalaliDate) reporter.data;
            // A null bound means no limit, and both bounds are inclusive because only strictly
            // earlier or later dates fail.
            if (minDate != null && ofDate.compareTo(minDate) < 0) {
                matches = false;
            } else {
                JalaliDate maxDate = (JalaliDate) reporter.owner;
                if (maxDate != null && ofDate.compareTo(maxDate) > 0) {
                    matches = false;
                } else {
                    ArrayList chosen = this.selected;
                    // With no selected terms the text is never built, so every entry inside the
                    // bounds matches.
                    if (!chosen.isEmpty()) {
                        Context ctx = this.context;
                        boolean rtl = ContextHelper.isPersian(ctx);
                        String unit = CurrencyPrefs.readCurrency(ctx);
                        boolean isToman = "toman".equals(unit);
                        String recipe = BalanceStore.snapshotKey(snapshot);
                        String format = this.formatter.format(recipe);
                        String bank = BankPatterns.displayName(ctx, snapshot.bank);
                        String currency = CurrencyPrefs.format(isToman, rtl, amount);
                        // A zero amount gets the withdrawal label.
                        String type = (amount > 0L) ? ctx.getString(R.string.history_deposit) : ctx.getString(R.string.history_withdrawal);
                        String residual = ctx.getString(R.string.residual_label);
                        String jalaliDate = DateRangeCalendar.formatDate(ofDate, this.activity.rtlLayout, rtl);
                        String time = HistoryActivity.formatTime(date, rtl);
                        String month = JalaliDate.monthName(ofDate.month, newest, rtl);
                        String year2 = HistoryActivity.yearLabel(ofDate, rtl);
                        String body = HistoryActivity.buildSearchText(snapshot, bank, currency, type, residual, jalaliDate, time, month, year2, format);
                        // All selected terms are checked against one combined string, so a term
                        // may hit the bank, label, date or note.
                        if (!HistoryActivity.matchesAll(body, chosen)) {
                            matches = false;
                        }
                    }
                }
            }
        }
        if (matches) {
            this.sink.handle(snapshot);
        }
    }
}
