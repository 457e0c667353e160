/*
 * The display settings as the settings dialog's listeners store them: the currency changes how an
 * amount shows and is read back, the calendar how a date shows, the fa language the digits and
 * layout direction, the theme the palette and the theme colour the accent.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;

import com.solnorel.balance.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void put(String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    @Test
    public void currencyChoiceChangesAmountAndLabel() {
        // Unset is toman: a tenth of the rials, one decimal kept.
        assertEquals("1,234.5", CurrencyPrefs.formatAmount(context, 12345L));
        assertEquals("Toman", CurrencyPrefs.currencyLabel(context));
        assertEquals("1234.5", AmountFormatter.format(context, 12345L));
        assertEquals(Long.valueOf(12345L), AmountFormatter.parse(context, "1,234.5"));
        put("balance_currency", "currency", "rial");
        assertEquals("12,345", CurrencyPrefs.formatAmount(context, 12345L));
        assertEquals("Rial", CurrencyPrefs.currencyLabel(context));
        assertNull(AmountFormatter.parse(context, "1234.5"));
        put("balance_currency", "currency", "custom:eur");
        assertEquals("12,345 eur", UiFactory.formatAmount(context, 12345L));
    }

    @Test
    public void calendarChoiceChangesDates() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 20, 9, 5);
        long millis = calendar.getTimeInMillis();
        assertEquals("1 Farvardin 1403 09:05", UiFactory.formatDateTime(context, millis));
        // The calendar spinner is ThemeSelectionListener's region kind: "int" is Gregorian.
        put("balance_region", "region", "int");
        assertEquals("20 March 2024 09:05", UiFactory.formatDateTime(context, millis));
        assertEquals(2, UiFactory.getRegion(context));
    }

    @Test
    public void persianLanguageLocalizesDigitsAndDirection() {
        put("balance_language", "language", "fa");
        assertEquals("\u06F1\u066C\u06F2\u06F3\u06F4\u066B\u06F5", CurrencyPrefs.formatAmount(context, 12345L));
        assertEquals(Long.valueOf(12345L), AmountFormatter.parse(context, "\u06F1\u06F2\u06F3\u06F4\u066B\u06F5"));
        assertEquals(View.LAYOUT_DIRECTION_RTL,
                UiFactory.applyLanguage(context).getResources().getConfiguration().getLayoutDirection());
    }

    @Test
    public void themeAndThemeColourChangeColours() {
        assertEquals(context.getColor(R.color.accent), UiFactory.colorOf(context, R.color.accent));
        put("balance_theme", "theme_color", "violet");
        assertEquals(UiFactory.THEME_COLOR_VALUES[1], UiFactory.colorOf(context, R.color.accent));
        assertEquals(0xFFF5F5F5, UiFactory.colorOf(UiFactory.applyLanguage(context), R.color.bg));
        put("balance_theme", "theme", "dark");
        assertEquals(0xFF121212, UiFactory.colorOf(UiFactory.applyLanguage(context), R.color.bg));
    }
}
