/*
 * Decides which ledger entries of a render request go into a Timeline. The constructor reads
 * display settings and labels once. appendRows then keeps entries that carry every required tag
 * and whose search fields match all parsed query terms, fetching tags and metadata values in
 * batches keyed by CashLock.entryKey. matchesFilter applies the same query test to a single
 * BalanceSnapshot. Both build their date text through formatDateTime and formatDateKey.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class HistoryRowBuilder {
    public final Context context;
    public final RenderRequest request;
    public final MetadataLookup noteLookup;
    public final ArrayList accountFilter;
    public final boolean persianDigits;
    public final boolean useToman;
    public final String depositLabel;
    public final String withdrawalLabel;
    public final String residualLabel;
    /**
     * The fixed Locale.US keeps the hour and minute digits ASCII, so they can be converted to
     * Persian digits separately.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    public HistoryRowBuilder(Context context, RenderRequest request, MetadataLookup noteLookup) {
        this.context = context;
        this.request = request;
        this.noteLookup = noteLookup;
        // Despite its name, this holds the parsed query terms; an empty list turns off the text
        // search in appendRows and matchesFilter.
        accountFilter = HistoryActivity.parseQueryTerms(request.query);
        persianDigits = UiFactory.isPersian(context);
        // Comparing from the literal side makes a null unit count as not toman.
        useToman = "toman".equals(CurrencyPrefs.readCurrency(context));
        depositLabel = context.getString(R.string.history_deposit);
        withdrawalLabel = context.getString(R.string.history_withdrawal);
        residualLabel = context.getString(R.string.residual_label);
    }

    public final void appendRows(ArrayList list, Timeline timeline) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // An empty input list adds nothing to the timeline.
        if (!list.isEmpty()) {
            List filters = request.requiredTags;
            boolean includeFlag = request.calendarFlag;
            boolean empty = filters.isEmpty();
            int i = 0;
            ArrayList accountFilters = this.accountFilter;
            // With no required tags and no query terms, every entry is added in list order without
            // any metadata lookups.
            if (empty && accountFilters.isEmpty()) {
                int size = list.size();
                while (i < size) {
                    Object item = list.get(i);
                    i++;
                    timeline.addTransfer((LedgerEntry) item);
                }
            } else {
                // Keys are built once, in list order, so the lookups below fetch data for all
                // entries together instead of once per entry.
                ArrayList keys = new ArrayList(list.size());
                int size = list.size();
                int keyIndex = 0;
                while (keyIndex < size) {
                    Object item = list.get(keyIndex);
                    keyIndex++;
                    keys.add(CashLock.entryKey((LedgerEntry) item));
                }
                MetadataLookup lookup = this.noteLookup;
                LinkedHashMap map = lookup.tagsBatch(keys);
                // Value maps are fetched only when there are query terms. With required tags
                // alone, the empty maps yield null labels that go unused, because matched is then
                // true.
                Map firstMap = accountFilters.isEmpty() ? Collections.EMPTY_MAP : lookup.noteBatch(1, keys);
                Map secondMap = accountFilters.isEmpty() ? Collections.EMPTY_MAP : lookup.noteBatch(2, keys);
                Map thirdMap = accountFilters.isEmpty() ? Collections.EMPTY_MAP : lookup.noteBatch(3, keys);
                Map fourthMap;
                if (accountFilters.isEmpty()) {
                    fourthMap = Collections.EMPTY_MAP;
                } else {
                    fourthMap = lookup.noteBatch(5, keys);
                }
                int count = list.size();
                outer:
                while (i < count) {
                    Object item = list.get(i);
                    i++;
                    LedgerEntry entry = (LedgerEntry) item;
                    String key = CashLock.entryKey(entry);
                    // Despite the local names, amount holds entry.time, the timestamp used for the
                    // date and the HH:mm text. date below holds entry.amount, whose sign picks the
                    // direction label.
                    long amount = entry.date;
                    List matches = (List) map.get(key);
                    Collection wanted = request.requiredTags;
                    // Every required tag must be present on the entry.
                    if (wanted != null && !wanted.isEmpty()) {
                        // Tags compare case-insensitively after trimming, so wanted "Food" matches
                        // " food ". A null tag list, or a wanted name that matches nothing, drops
                        // the entry through continue outer.
                        filterLoop:
                        for (String wantedName : (Collection<String>) wanted) {
                            if (matches != null) {
                                for (String tag : (List<String>) matches) {
                                    if (tag != null && wantedName != null
                                            && tag.trim().equalsIgnoreCase(wantedName.trim())) {
                                        continue filterLoop;
                                    }
                                }
                            }
                            continue outer;
                        }
                    }
                    String typeLabel = (String) firstMap.get(key);
                    String categoryLabel = (String) secondMap.get(key);
                    String noteLabel = (String) thirdMap.get(key);
                    String descriptionLabel = (String) fourthMap.get(key);
                    boolean matched;
                    if (accountFilters.isEmpty()) {
                        matched = true;
                    } else {
                        JalaliDate jalali = HistoryLoader.dateFromMillis(amount, includeFlag, HistoryLoader.currentCalendar());
                        String typeName = entry.account;
                        Context ctx = context;
                        String accountName = AmountFormatter.accountName(ctx, typeName);
                        String categoryName = BankPatterns.reasonFor(ctx, categoryLabel);
                        String noteName = BankPatterns.channelFor(ctx, noteLabel);
                        boolean persian = persianDigits;
                        String flags = HistoryActivity.formatEntryAmount(ctx, useToman, persian, entry);
                        long date = entry.amount;
                        // A positive amount reads as a deposit and a negative one as a withdrawal;
                        // zero gives a null label.
                        String dirLabel = date > 0L ? depositLabel : date < 0L ? withdrawalLabel : null;
                        String dateTime = formatDateTime(jalali);
                        String timeText = timeFormat.format(Long.valueOf(amount));
                        if (persian) {
                            timeText = HistoryActivity.localizeDigits(timeText);
                        }
                        // All collected labels, including the tag list and the HH:mm text, form
                        // the search fields checked against every query term.
                        matched = HistoryActivity.matchesAll(HistoryActivity.entrySearchFields(entry, accountName, typeLabel, categoryLabel, categoryName, noteLabel, noteName, flags, dirLabel, dateTime, timeText, JalaliDate.monthName(jalali.month, includeFlag, persian), formatDateKey(jalali), matches, descriptionLabel), accountFilters);
                    }
                    if (matched) {
                        timeline.addTransfer(entry);
                    }
                }
            }
        }
    }

    public final String formatDateKey(JalaliDate date) {
        // Builds an unpadded year/month/day key. For example, year 1403, month 1 and day 9 give
        // "1403/1/9", converted to Persian digits when enabled.
        String key = date.year + "/" + date.month + "/" + date.day;
        return persianDigits ? HistoryActivity.localizeDigits(key) : key;
    }

    public final String formatDateTime(JalaliDate date) {
        int year = date.year;
        int month = date.month;
        int day = date.day;
        boolean persian = persianDigits;
        // Persian mode orders day, month name and year, using Persian numbers. Otherwise the order
        // is month name, day, year, as in "<month> 9 1403".
        if (persian) {
            return HistoryActivity.localizeNumber(day) + " " + JalaliDate.monthName(month, request.calendarFlag, true) + " " + HistoryActivity.localizeNumber(year);
        } else {
            return JalaliDate.monthName(month, request.calendarFlag, false) + " " + day + " " + year;
        }
    }

    public final boolean matchesFilter(BalanceSnapshot snapshot) {
        ArrayList accountFilters = this.accountFilter;
        // With no query terms, every snapshot passes without any lookups.
        if (accountFilters.isEmpty()) {
            return true;
        }
        long date = snapshot.toDate;
        long delta = snapshot.amount;
        JalaliDate jalali = HistoryLoader.dateFromMillis(date, request.calendarFlag, HistoryLoader.currentCalendar());
        // The snapshot's kind-1 metadata value is added to its search fields.
        String key = noteLookup.note(CashLock.snapshotKey(snapshot), 1);
        String accountLabel = AmountFormatter.accountName(context, CashLock.accountKey(snapshot.bank, snapshot.account));
        boolean digits = persianDigits;
        // The amount text uses the same toman and digit settings as the entry rows.
        String currencyLabel = CurrencyPrefs.format(useToman, digits, delta);
        String typeLabel = delta > 0L ? depositLabel : delta < 0L ? withdrawalLabel : null;
        String dateTime = formatDateTime(jalali);
        Long l = snapshot.toDate;
        String timeText = timeFormat.format(l);
        if (digits) {
            timeText = HistoryActivity.localizeDigits(timeText);
        }
        String monthText = JalaliDate.monthName(jalali.month, request.calendarFlag, digits);
        String dateKey = formatDateKey(jalali);
        return HistoryActivity.matchesAll(HistoryActivity.buildSearchText(snapshot, accountLabel, currencyLabel, typeLabel, residualLabel, dateTime, timeText, monthText, dateKey, key), accountFilters);
    }
}
