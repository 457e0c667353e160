/*
 * Mutable pair of a number format and a locale, both null until set.
 */
package app.core;

import java.text.NumberFormat;
import java.util.Locale;

public final class LocaleFormatters {
		public NumberFormat numberFormat;
		public Locale locale;
	}
