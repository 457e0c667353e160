/*
 * Joins two strings, either of which may be null (shown as "null", as string concatenation does).
 */
package app.core;

public final class StringUtil {
    public static String concat(String first, String second) {
        return first + second;
    }
}
