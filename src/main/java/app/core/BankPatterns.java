/*
 * What the app knows about each bank by id: the bank a sender address belongs to, the name shown
 * for it (Persian in a Persian UI, English otherwise, the cash label for "Cash", the id itself for
 * a bank it does not know), and the labels for the reason and channel that were stored with a
 * transaction.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.R;

public final class BankPatterns {
    /** Bank id, English name, Persian name. */
    public static final String[][] NAMES = {
            {"Mellat", "Mellat", "ملت"},
            {"Saderat", "Saderat", "صادرات"},
            {"Melli", "Melli", "ملی"},
            {"Pasargad", "Pasargad", "پاسارگاد"},
            {"Mehr", "Mehr Iran", "مهر ایران"},
            {"Parsian", "Parsian", "پارسیان"},
            {"Blu", "Blu", "بلو"},
            {"Wepod", "Wepod", "ویپاد"},
    };

    /** Channel code, English label, Persian label. */
    public static final String[][] CHANNELS = {
            {"atm", "ATM", "خودپرداز"},
            {"pos", "Card reader", "کارتخوان"},
            {"internet", "Internet bank", "اینترنت بانک"},
            {"mobile", "Mobile bank", "همراه بانک"},
            {"ussd", "USSD", "کد دستوری"},
            {"branch", "Branch", "شعبه"},
            {"card", "Card to card", "کارت به کارت"},
            {"paya", "Paya", "پایا"},
            {"satna", "Satna", "ساتنا"},
            {"pol", "Pol", "پل"},
    };

    /** The bank that sends from this address, or null for any other sender. */
    public static String bankFor(String sender) {
        return BankSms.SENDERS.get(sender);
    }

    public static String displayName(Context context, String bankId) {
        if ("Cash".equals(bankId)) return context.getString(R.string.cash_label);
        String label = labelFor(NAMES, context, bankId);
        return label != null ? label : bankId;
    }

    /** The reason as the bank worded it, or null when none was stored. */
    public static String reasonFor(Context context, String reason) {
        return reason == null || reason.trim().isEmpty() ? null : reason.trim();
    }

    /** The label of a stored channel code; an unknown code is shown as stored, null stays null. */
    public static String channelFor(Context context, String channel) {
        if (channel == null) return null;
        String label = labelFor(CHANNELS, context, channel);
        return label != null ? label : channel;
    }

    private static String labelFor(String[][] table, Context context, String code) {
        for (String[] row : table) {
            if (row[0].equals(code)) return UiFactory.isPersian(context) ? row[2] : row[1];
        }
        return null;
    }
}
