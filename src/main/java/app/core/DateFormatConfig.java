/*
 * Mutable holder grouping a Calendar, a Locale and a TimeZone, with no behavior.
 */
package app.core;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatConfig {
    public Calendar calendar;
    public Locale locale;
    public TimeZone timeZone;
}
