/*
 * The currency setting and amounts shown in it. Amounts are kept in rials; the stored choice
 * ("toman", "rial" or "custom:<name>", toman when unset) decides how they show: toman divides by
 * ten and keeps one decimal, rial and a custom name show the rials, and the label after the amount
 * is toman, rial or the custom name. Digits are Persian in a Persian UI.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class CurrencyPrefs {
    // The per-thread grouping format.
    public static final CurrencyDefaults formatters = new CurrencyDefaults(1);

    // The stored choice as written by CurrencySpinnerListener and ActionDialogClickListener.
    public static String readCurrency(Context context) {
        return context.getSharedPreferences("balance_currency", Context.MODE_PRIVATE).getString("currency", "toman");
    }

    public static String currencyLabel(Context context) {
        String code = readCurrency(context);
        if (code.startsWith("custom:")) return code.substring(7);
        return context.getString("rial".equals(code) ? R.string.currency_rial : R.string.currency_toman);
    }

    /**
     * Groups the rial amount by thousands; toman shows a tenth of it with at most one decimal, so
     * 12345 rials show "1,234.5" as toman and "12,345" otherwise.
     */
    public static String format(boolean toman, boolean persianDigits, BigInteger rials) {
        LocaleFormatters holder = (LocaleFormatters) formatters.get();
        if (holder.numberFormat == null) {
            holder.locale = Locale.US;
            holder.numberFormat = new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(holder.locale));
        }
        String text = holder.numberFormat.format(new BigDecimal(rials, toman ? 1 : 0));
        return persianDigits ? UiFactory.persianDigits(text) : text;
    }

    public static String format(boolean toman, boolean persianDigits, long rials) {
        return format(toman, persianDigits, BigInteger.valueOf(rials));
    }

    public static String formatAmount(Context context, BigInteger rials) {
        return format("toman".equals(readCurrency(context)), UiFactory.isPersian(context), rials);
    }

    public static String formatAmount(Context context, long rials) {
        return formatAmount(context, BigInteger.valueOf(rials));
    }
}
