/*
 * A per-thread holder of formatting state. Kind 3 holds a DateFormatConfig (the calendar that
 * HistoryLoader.currentCalendar reuses); any other kind holds LocaleFormatters (a number format).
 */
package app.core;

public final class CurrencyDefaults extends ThreadLocal<Object> {
    public final int kind;

    public CurrencyDefaults(int kind) {
        this.kind = kind;
    }

    @Override
    protected Object initialValue() {
        switch (kind) {
            case 3:
                return new DateFormatConfig();
            default:
                return new LocaleFormatters();
        }
    }
}
