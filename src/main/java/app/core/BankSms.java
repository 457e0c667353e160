/*
 * The banks' SMS senders and the line patterns of their incoming-transfer notices. SENDERS maps
 * each sender address a bank uses to the bank's id. A transfer notice reads, one item a line: an
 * optional header naming the bank, a kind line ("واریز وجه"), the payer's name, the amount
 * ("مبلغ 2,500,000 ریال"), a detail line naming the account credited ("به حساب 4512563478"),
 * and, for the banks that do not omit it, a time line ("1403/02/15 10:22"). The patterns are
 * matched against lines that went through Util.normalize and Util.normalizeLine, so digits are
 * ASCII and thousands separators are commas.
 */
package app.core;

import java.util.HashMap;
import java.util.regex.Pattern;

public final class BankSms {
    /** Sender address to bank id; both the international and the short form of a number. */
    public static final HashMap<String, String> SENDERS = new HashMap<>();

    static {
        String[][] senders = {
                {"+983000505", "Mellat"}, {"3000505", "Mellat"},
                {"+98200052", "Saderat"}, {"200052", "Saderat"},
                {"+98700717", "Melli"}, {"700717", "Melli"},
                {"+9810002121", "Pasargad"}, {"10002121", "Pasargad"}, {"Pasargad", "Pasargad"},
                {"+983000424", "Mehr"}, {"3000424", "Mehr"},
                {"+983000233", "Parsian"}, {"3000233", "Parsian"},
                {"Blu", "Blu"}, {"BluBank", "Blu"},
                {"Wepod", "Wepod"},
        };
        for (String[] sender : senders) SENDERS.put(sender[0], sender[1]);
    }

    /** "واریز", "انتقال وجه", "واریز پایا", "دریافت وجه کارت به کارت". */
    public static final Pattern KIND_LINE = Pattern.compile(
            "(?:واریز|انتقال|دریافت)(?: وجه)?(?: (?:کارت به کارت|پایا|ساتنا|پل|حساب به حساب))?:?");

    /**
     * Group 1 is the amount in rials, with or without well-placed commas; the line must name the
     * amount or the rial: "مبلغ 2,500,000 ریال", "مبلغ: 750000", "2,500,000 ریال".
     */
    public static final Pattern AMOUNT_LINE = Pattern.compile(
            "(?=.*(?:مبلغ|ریال))(?:مبلغ:? ?)?([0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)(?: ?ریال)?");

    /** Mehr writes the unit before the figure: "مبلغ (ریال): 2,000,000". */
    public static final Pattern MEHR_AMOUNT_LINE = Pattern.compile(
            "مبلغ ?\\(ریال\\):? ?([0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)");

    /** The account or card credited: "به حساب 4512563478", "به کارت 6037***1234". */
    public static final Pattern DETAIL_LINE = Pattern.compile(
            "(?:به|در) (?:حساب|سپرده|کارت)(?: شما)?:? ?[0-9][0-9.*-]*[0-9*]");

    /** Optional date, then hour, minute and optional second: "1403/02/15 10:22", "10:22:05". */
    public static final Pattern TIME_LINE = Pattern.compile(
            "(?:[0-9]{2,4}/[0-9]{1,2}/[0-9]{1,2}[ _-]?)?(?:ساعت:? ?)?([0-9]{1,2}):([0-9]{2})(?::([0-9]{2}))?");

    /** Field words and long digit runs: such a line is a field of the notice, not a name. */
    public static final Pattern NAME_REJECT = Pattern.compile(
            "حساب|کارت|سپرده|مبلغ|مانده|موجودی|ریال|تومان|رمز|شعبه|تاریخ|[0-9]{4,}");

    /** Placeholders that banks print when the payer is not known. */
    public static final Pattern NAME_REJECT_OTHER = Pattern.compile(
            "^(?:نامشخص|ناشناس|نامعلوم|مشتری گرامی|unknown|null|-+)$", Pattern.CASE_INSENSITIVE);

    /** Mehr's two closing lines: the bank's name, then its web address. */
    public static final Pattern MEHR_FOOTER = Pattern.compile("(?:بانک )?قرض ?الحسنه مهر ایران");
    public static final Pattern MEHR_LAST_LINE = Pattern.compile("(?:www\\.)?qmb\\.ir", Pattern.CASE_INSENSITIVE);

    /** Mellat, Saderat, Melli, Mehr and Parsian end their transfer notices at the detail line. */
    public static boolean omitsTime(String bank) {
        return "Mellat".equals(bank) || "Saderat".equals(bank) || "Melli".equals(bank)
                || "Mehr".equals(bank) || "Parsian".equals(bank);
    }
}
