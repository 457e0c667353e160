/*
 * Runs one step of the scan diagnostics screen, chosen by mode. The scan step reads up to 5000 of
 * the newest inbox messages and sorts each one: unknown sender, unparsed body, or matched by
 * finding the sender's bank and parsing an amount. It counts matches per bank and keeps samples of
 * each kind. It then posts a DeferredUiTask to the UI thread with the report and whether the inbox
 * read failed; a failed read still yields a report built from the rows read before the failure.
 */
package app.core;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.solnorel.balance.ScanDiagnosticsActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Steps of the scan diagnostics screen.
 *
 * mode:
 * 0: updates the lock overlay
 * 1: scans the SMS inbox off the UI thread and shows the report
 * 2: opens the app's system settings page, or closes the screen if that fails
 * other: refreshes the screen
 */
public final class ScanTask implements Runnable {
    public final ScanDiagnosticsActivity activity;
    /**
     * Picks the step; any value other than 0, 1 or 2 refreshes the screen.
     */
    public final int mode;

    public ScanTask(ScanDiagnosticsActivity activity, int mode){
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode){
            case 0:{
                activity.lockOverlay.reset();
                break;
            }
            case 1:{
                List<Object[]> rows = new ArrayList<>();
                Exception readError = null;
                try {
                    // Newest first by date, so the 5000-row cap keeps the most recent messages; a
                    // null cursor leaves rows empty.
                    try (Cursor c = activity.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                            new String[]{
                                    Telephony.Sms.ADDRESS,
                                    Telephony.Sms.BODY,
                                    Telephony.Sms.DATE
                            }, null, null, "date DESC")) {
                        if (c != null) {
                            // The size check comes after moveToNext, so at the cap the cursor
                            // moves once more before the loop ends; that extra row is not added.
                            while (c.moveToNext() && rows.size() < 5000) {
                                rows.add(new Object[]{c.getString(0), c.getString(1), c.getLong(2)});
                            }
                        }
                    }
                } catch (Exception e) {
                    readError = e;
                    Log.w("ScanDiag", "inbox read failed", e);
                }
                boolean readFailed = readError != null;
                SyncState report = new SyncState();
                LinkedHashMap<String, int[]> counts = new LinkedHashMap<>();
                LinkedHashMap matchedSamples = new LinkedHashMap<>();
                LinkedHashMap unknownSamples = new LinkedHashMap<>();
                LinkedHashMap unparsedSamples = new LinkedHashMap<>();
                for (Object[] row : rows) {
                    report.added++;
                    // A null address or body becomes an empty string, so the lookups and samples
                    // never see null.
                    String address = row[0] == null ? "" : (String) row[0];
                    String body = row[1] == null ? "" : (String) row[1];
                    String bank = BankPatterns.bankFor(address);
                    if (bank == null) {
                        report.skipped++;
                        SmsParser.addSample(unknownSamples, address, null, body);
                        continue;
                    }
                    // A negative result from parseAmount means the body could not be read for that
                    // bank.
                    if (CashLock.parseAmount(bank, body) < 0L) {
                        report.failed++;
                        SmsParser.addSample(unparsedSamples, address, bank, body);
                        continue;
                    }
                    report.updated++;
                    int[] count = counts.get(bank);
                    // Each count is stored as a new one-element array: a bank's first match puts
                    // 1, and its second replaces that with 2.
                    counts.put(bank, new int[]{count == null ? 1 : count[0] + 1});
                    SmsParser.addSample(matchedSamples, address, bank, body);
                }
                // The LinkedHashMap keeps banks in order of first match; ModeComparator(19) then
                // decides the order of senderCounts.
                List<Map.Entry<String, int[]>> sorted = new ArrayList<>(counts.entrySet());
                sorted.sort(new ModeComparator(19));
                for (Map.Entry<String, int[]> entry : sorted) {
                    report.newItems.add(new StringIntPair(entry.getKey(), entry.getValue()[0]));
                }
                report.errors.addAll(SmsParser.toSamples(matchedSamples));
                report.changedItems.addAll(SmsParser.toSamples(unknownSamples));
                report.removedItems.addAll(SmsParser.toSamples(unparsedSamples));
                // The whole report is built on this thread; only the finished report is handed to
                // the UI thread.
                activity.runOnUiThread(new DeferredUiTask(activity, readFailed, report));
                break;
            }
            case 2:{
                try {
                    // Opens the system app details page for this package; if no activity handles
                    // the intent or starting it fails, the screen closes.
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.fromParts("package", activity.getPackageName(), null)));
                } catch (Exception e) {
                    activity.finish();
                }
                break;
            }
            default: {
                activity.render();
            }
        }
    }

}
