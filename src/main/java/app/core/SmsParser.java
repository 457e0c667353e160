/*
 * Reads bank messages. parse turns one message of a known bank into a LedgerEntry: the account
 * it names, the signed amount that moved and the balance it reports. The lines it reads are an
 * amount line ("برداشت 1,250,000", "واریز: 5,000,000+", "مبلغ: 2,000,000-"), a balance line
 * ("مانده 38,420,000", "موجودی: 7,450,000 ریال") and an account line ("حساب 4512563478",
 * "کارت 6219***1234", "حساب 217.8000.12345678.1"); a header, a kind line such as "برداشت از
 * حساب ..." and a date line may stand around them. The scan diagnostics keep message samples per
 * sender with addSample and toSamples, the sender report removes one-time codes with redactOtp,
 * and merchant names are tidied for display with cleanMerchant.
 */
package app.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SmsParser {
    /** A figure in rials: ASCII digits, commas only between groups of three. */
    private static final String NUMBER = "([0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)";

    /** Group 1 the kind word, 2 or 4 a sign, 3 the figure: "برداشت: 350,000-", "خرید 125,000 ریال". */
    private static final Pattern AMOUNT_LINE = Pattern.compile(
            "(واریز|دریافت|برداشت|خرید|پرداخت|مبلغ)(?: وجه| کالا)?(?: \\(ریال\\))?:? ?([+-])?" + NUMBER
                    + "([+-])?(?: ?ریال)?");

    /** Group 1 or 3 a sign, 2 the figure: "مانده: 9,860,000", "موجودی حساب 1,200,000- ریال". */
    private static final Pattern BALANCE_LINE = Pattern.compile(
            "(?:مانده|موجودی)(?: حساب)?(?: قابل برداشت)?:? ?([+-])?" + NUMBER + "([+-])?(?: ?ریال)?");

    /** Group 1 the account, card or deposit number, digits with dots, dashes or a mask. */
    private static final Pattern ACCOUNT = Pattern.compile(
            "(?:حساب|سپرده|کارت)(?: شما)?(?: شماره)?:? ?([0-9][0-9.*-]*[0-9*])");

    /** A kind line without a figure tells the direction: "برداشت از حساب ...", "واریز به ...". */
    private static final Pattern CREDIT = Pattern.compile("^(?:واریز|دریافت)");
    private static final Pattern DEBIT = Pattern.compile("^(?:برداشت|خرید|پرداخت|انتقال از)");

    /**
     * Money wording or a figure with separators: a line holding either that is no well-formed
     * amount or balance line rejects the message ("برداشت 1,25,000", "مبلغ 200 هزار تومان").
     */
    private static final Pattern MONEY_WORDS = Pattern.compile("مبلغ|ریال|تومان|مانده|موجودی|[0-9],[0-9]");

    /** A one-time-code keyword, a few characters, then the code: group 3 is the code. */
    public static final Pattern pattern = Pattern.compile("(" + OtpPattern.pattern.pattern()
            + ")([^0-9\\u06f0-\\u06f9\\u0660-\\u0669\\n]{0,20})([0-9\\u06f0-\\u06f9\\u0660-\\u0669]{4,10})"
            + "(?![0-9\\u06f0-\\u06f9\\u0660-\\u0669])", Pattern.CASE_INSENSITIVE);

    /** System property and the name of the Android build that sets it. */
    public static final String[][] ROM_PROPERTIES = {
            {"ro.miui.ui.version.name", "MIUI"},
            {"ro.build.version.emui", "EMUI"},
            {"ro.build.version.opporom", "ColorOS"},
            {"ro.vivo.os.version", "Funtouch OS"},
            {"ro.build.version.oneui", "One UI"},
            {"ro.oxygen.version", "OxygenOS"},
            {"ro.lineage.version", "LineageOS"},
    };

    /** Samples kept per sender; the count goes on past it. */
    public static final int MAX_SAMPLES = 5;

    /**
     * The entry read from a message of this bank at this time, or null when the message holds
     * neither an amount nor a balance, holds either twice, words money in a line that is no
     * well-formed amount or balance line, or gives an amount whose direction nothing tells. A
     * message without an amount line gives amount 0; one without a balance line a null balance.
     */
    public static LedgerEntry parse(String bank, String body, long date) {
        if (bank == null || body == null) return null;
        String account = null;
        Long amount = null;
        Long balance = null;
        int direction = 0;
        String text = Util.normalize(body).replace('\u066c', ',').replace('\u060c', ',');
        try {
            for (String raw : text.split("\r\n|\r|\n")) {
                String line = Util.normalizeLine(raw.replaceAll("[\\u202A-\\u202E\\u200E\\u200F]", "")
                        .replaceAll("\\s+", " "));
                if (line.isEmpty()) continue;
                Matcher matcher = BALANCE_LINE.matcher(line);
                if (matcher.matches()) {
                    if (balance != null) return null;
                    long value = Long.parseLong(matcher.group(2).replace(",", ""));
                    balance = "-".equals(matcher.group(1)) || "-".equals(matcher.group(3)) ? -value : value;
                    continue;
                }
                matcher = AMOUNT_LINE.matcher(line);
                if (matcher.matches()) {
                    if (amount != null) return null;
                    amount = Long.parseLong(matcher.group(3).replace(",", ""));
                    String sign = matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
                    direction = stronger(direction,
                            sign != null ? ("-".equals(sign) ? -3 : 3) : 2 * kind(matcher.group(1)));
                    continue;
                }
                if (MONEY_WORDS.matcher(line).find()) return null;
                matcher = ACCOUNT.matcher(line);
                if (account == null && matcher.find()) account = matcher.group(1);
                direction = stronger(direction, kind(line));
            }
        } catch (NumberFormatException e) {
            // A figure too large for a long.
            return null;
        }
        if (amount == null && balance == null) return null;
        if (amount != null && direction == 0) return null;
        long signed = amount == null ? 0L : direction < 0 ? -amount : amount;
        return new LedgerEntry(bank, account, date, signed, balance, null, body);
    }

    /** 1 for a line that opens with a credit word, -1 for a debit word, 0 otherwise. */
    private static int kind(String line) {
        return CREDIT.matcher(line).find() ? 1 : DEBIT.matcher(line).find() ? -1 : 0;
    }

    /**
     * The direction told more firmly: an explicit sign (±3) outranks the amount line's own word
     * (±2), which outranks a kind line elsewhere in the message (±1).
     */
    private static int stronger(int direction, int other) {
        return Math.abs(other) > Math.abs(direction) ? other : direction;
    }

    /**
     * Counts one more message of this sender under its address and keeps its body while fewer
     * than MAX_SAMPLES are kept; bank is null for a sender of no known bank.
     */
    public static void addSample(LinkedHashMap samples, String address, String bank, String body) {
        MovementGroup group = (MovementGroup) samples.get(address);
        List items = group == null ? new ArrayList<>() : group.items;
        if (items.size() < MAX_SAMPLES) items.add(new NameHolder(body));
        samples.put(address, new MovementGroup(address, bank, group == null ? 1 : group.count + 1, items));
    }

    /** The senders' sample groups, in the order their first message came. */
    public static List<MovementGroup> toSamples(LinkedHashMap samples) {
        return new ArrayList<MovementGroup>(samples.values());
    }

    /** The text with every one-time code after a code keyword replaced by asterisks. */
    public static String redactOtp(String text) {
        return pattern.matcher(text).replaceAll("$1$2******");
    }

    /** The merchant without direction marks, terminal or card numbers and stray separators. */
    public static String cleanMerchant(String merchant) {
        String text = merchant.replaceAll("[\\u202A-\\u202E\\u200E\\u200F]", "")
                .replaceAll("[0-9\\u06f0-\\u06f9*]{6,}", " ");
        return Util.normalizeLine(text.replaceAll("\\s+", " ")).replaceAll("^[-_:/.,| ]+|[-_:/.,| ]+$", "");
    }
}
