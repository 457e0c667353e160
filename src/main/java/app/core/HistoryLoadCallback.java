/*
 * Receives ledger entries one at a time and sends each down two independent paths. One adds filter
 * matches to matchSink. The other calls the activity's collectEntry with the load settings
 * captured at construction and forwards the entry to nextStep when it returns true. Every entry
 * takes both paths, so it can land in either, both or neither.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.HistoryActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class HistoryLoadCallback implements JsonSink {
    public final HistoryActivity activity;
    public final LinkedHashSet categoryFilter;
    public final LinkedHashSet extraFilter;
    public final ResidualStore matchSink;
    public final Context context;
    public final ProgressReporter progressReporter;
    public final boolean jalali;
    public final ArrayList requiredTags;
    public final ArrayList searchTerms;
    public final CipherKeys cipherKeys;
    public final HistoryRowInserter nextStep;

    public HistoryLoadCallback(HistoryActivity activity, LinkedHashSet categoryFilter, LinkedHashSet extraFilter, ResidualStore matchSink, Context context, ProgressReporter progressReporter, boolean jalali, ArrayList requiredTags, ArrayList searchTerms, CipherKeys cipherKeys, HistoryRowInserter nextStep) {
        this.activity = activity;
        this.categoryFilter = categoryFilter;
        this.extraFilter = extraFilter;
        this.matchSink = matchSink;
        this.context = context;
        this.progressReporter = progressReporter;
        this.jalali = jalali;
        this.requiredTags = requiredTags;
        this.searchTerms = searchTerms;
        this.cipherKeys = cipherKeys;
        this.nextStep = nextStep;
    }

    @Override
    public final void accept(LedgerEntry ledgerEntry) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // This reads as matchesFilters or (collateral and (category filter empty or containing
        // "Zamin")), so collateral entries pass any category filter that is empty or includes that
        // name.
        if (HistoryActivity.matchesFilters(ledgerEntry, categoryFilter, extraFilter) || CashLock.isResidual(ledgerEntry) && (categoryFilter.isEmpty() || categoryFilter.contains("Zamin"))) {
            this.matchSink.accept(ledgerEntry);
        }
        // The collect step runs whether or not the filter matched, and nextStep sees only the
        // entries collectEntry accepts.
        if (this.activity.collectEntry(this.context, ledgerEntry, categoryFilter, extraFilter, this.progressReporter, this.jalali, this.requiredTags, this.searchTerms, this.cipherKeys)) {
            this.nextStep.accept(ledgerEntry);
        }
    }
}
