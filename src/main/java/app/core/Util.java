/*
 * Text and key helpers of the SMS and reminder passes: normalize turns Persian and Arabic digits
 * into ASCII ones, normalizeLine also writes Arabic kaf and yeh as the Persian letters and a
 * zero-width non-joiner as a space, occurrenceKey names one reminder occurrence by time and digest,
 * and merge appends the values not yet in a list.
 */
package app.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class Util {
    public static String normalize(String text) {
        return UiFactory.normalizeDigits(text);
    }

    public static String normalizeLine(String line) {
        return normalize(line).replace('\u0643', '\u06A9').replace('\u064A', '\u06CC').replace('\u0649', '\u06CC')
                .replace('\u200C', ' ').replaceAll(" +", " ").trim();
    }

    public static String occurrenceKey(long time, String digest) {
        return time + ":" + digest;
    }

    // The existing values in order, then each new value not already among them.
    public static ArrayList merge(List existing, List values) {
        LinkedHashSet<Object> merged = new LinkedHashSet<>(existing);
        merged.addAll(values);
        return new ArrayList<>(merged);
    }
}
