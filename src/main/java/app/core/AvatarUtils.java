/*
 * Builds avatar initials of at most two letters and offers a fixed palette of six colours.
 */
package app.core;

import android.graphics.Color;

import java.util.Locale;

public abstract class AvatarUtils {
	public static final int[] palette = {
		Color.rgb(14, 165, 233),
		Color.rgb(139, 92, 246),
		Color.rgb(16, 185, 129),
		Color.rgb(245, 158, 11),
		Color.rgb(244, 63, 94),
		Color.rgb(20, 184, 166),
	};

	public static String initialsOf(String text) {
		String value = text.trim();
		if (value.isEmpty()) return "?";
		String[] parts = value.split(" ");
		// Splits on single spaces, so "red fox" gives "RF". A double space leaves parts[1] empty
		// and falls back to the first two characters, as does a single word such as "bo", which
		// gives "BO".
		if (parts.length > 1 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
			return (parts[0].substring(0, 1) + parts[1].substring(0, 1)).toUpperCase(Locale.US);
		}
		return value.substring(0, Math.min(2, value.length())).toUpperCase(Locale.US);
	}
}
