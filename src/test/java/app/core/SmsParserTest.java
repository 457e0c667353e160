/*
 * Checks SmsParser against a sample inbox that a content provider stub serves, with one expected
 * line per message in date order. It also checks that malformed bodies are rejected, that samples
 * are grouped per sender, and that OTP codes are redacted. inbox returns rows of sender, body and
 * date. read parses a row with the bank looked up from its sender and flattens the entry into
 * "bank account amount balance date", or returns null.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsParserTest {

    // Sender, date, body of every message of the sample inbox, read through content://sms/inbox.
    private static List<String[]> inbox() throws Exception {
        // The stub must be in place before the query, so every call starts from the same sample
        // file.
        SmsInboxProvider.install("stubs/sample-inbox.txt");
        ArrayList<String[]> rows = new ArrayList<>();
        // The columns come in the order address, body, date, so each row holds sender at 0, body
        // at 1 and the date as a decimal string at 2. "date ASC" keeps the rows in the order of
        // the expected list.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE}, null, null, "date ASC")) {
            while (c.moveToNext()) rows.add(new String[]{c.getString(0), c.getString(1), Long.toString(c.getLong(2))});
        }
        return rows;
    }

    private static String read(String[] row) {
        LedgerEntry e = SmsParser.parse(BankPatterns.bankFor(row[0]), row[1], Long.parseLong(row[2]));
        // A missing balance prints as "null", which is how the transfer notices appear in the
        // expected list.
        return e == null ? null : e.bank + " " + e.account + " " + e.amount + " " + e.balance + " " + e.date;
    }

    @Test
    public void eachBanksLayoutGivesAccountAmountAndBalance() throws Exception {
        List<String[]> rows = inbox();
        List<String> expected = Arrays.asList(
                "Mellat 4512563478 2000000 39670000 1714711200000",
                "Mellat 4512563478 -1250000 38420000 1714805520000",
                "Mellat 6104337712 -460000 3140000 1714810200000",
                "Saderat 0215478963001 5000000 12300000 1714887900000",
                "Melli 0112233445006 -2000000 7450000 1714921800000",
                "Pasargad 217.8000.12345678.1 -350000 9860000 1714984500000",
                "Mehr 1045-810-2233445-1 3000000 15000000 1715000400000",
                "Parsian 47001234567890 -780000 4220000 1715100060000",
                "Blu 6219***1234 -125000 2875000 1715160720000",
                // An OTP message of a known bank holds neither amount nor balance.
                null,
                // Transfer notices: the amount and the account credited, no balance.
                "Mellat 4512563478 1500000 null 1715184900000",
                // "مانده: 11,6,00,000" is no well-formed balance.
                null,
                // Unknown sender.
                null,
                "Mehr 1045-810-2233445-1 2000000 null 1715251800000");
        // The size check comes first, so an extra or missing message fails before any row is
        // compared.
        assertEquals(expected.size(), rows.size());
        // The body is the failure message, so a mismatch names the message that broke.
        for (int i = 0; i < rows.size(); i++) assertEquals(rows.get(i)[1], expected.get(i), read(rows.get(i)));
        // A plain mobile number maps to no bank, and read turns that into null.
        assertNull(BankPatterns.bankFor("+989121234567"));
    }

    @Test
    public void rejectsMalformedAmountsAndUntoldDirection() {
        // Each body must parse to null under the Mellat bank.
        String[] rejected = {
                "بانک ملت\nحساب 4512563478\nبرداشت 1,25,000\nمانده 38,420,000",
                "بانک ملت\nحساب 4512563478\nبرداشت 1,250,000 تومان\nمانده 38,420,000",
                "بانک ملت\nحساب 4512563478\nمبلغ 1,250,000\nمانده 38,420,000",
                "بانک ملت\nحساب 4512563478\nبرداشت 1,250,000\nمانده 38,420,000\nمانده 39,000,000",
                "بانک ملت\nمانده 99,999,999,999,999,999,999",
        };
        for (String body : rejected) assertNull(body, SmsParser.parse("Mellat", body, 1L));
        // Without a bank name this body yields no entry.
        assertNull(SmsParser.parse(null, "بانک ملت\nمانده 38,420,000", 1L));
    }

    @Test
    public void samplesCountEveryMessageButKeepFive() {
        // A LinkedHashMap keeps senders in first-seen order, so the Mellat group comes before the
        // unknown sender's group.
        LinkedHashMap samples = new LinkedHashMap();
        // Seven messages from one sender: the group counts all seven but keeps only five as items.
        for (int i = 0; i < 7; i++) SmsParser.addSample(samples, "+983000505", "Mellat", "message " + i);
        // A sender with no bank gives a group whose label is null.
        SmsParser.addSample(samples, "+989121234567", null, "hello");
        List<MovementGroup> groups = SmsParser.toSamples(samples);
        assertEquals(2, groups.size());
        assertEquals(7, groups.get(0).count);
        assertEquals(5, groups.get(0).items.size());
        assertEquals("Mellat", groups.get(0).label);
        assertNull(groups.get(1).label);
    }

    @Test
    public void redactOtpRemovesCodesButKeepsAmounts() {
        // The code here has six digits and comes out as six asterisks.
        String redacted = SmsParser.redactOtp("بانک ملت\nرمز پویا: ۴۸۲۹۱۳\nمبلغ 1,250,000\nحساب 4512563478");
        assertTrue(redacted, redacted.contains("رمز پویا: ******"));
        // The amount and account lines after the code come through unchanged.
        assertTrue(redacted.contains("مبلغ 1,250,000\nحساب 4512563478"));
    }
}
