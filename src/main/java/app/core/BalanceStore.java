/*
 * The name that the widget, the onboarding and the history code use for CashLock's balance
 * store: it adds only the store's state flags and the key of a commitment's series.
 */
package app.core;

public final class BalanceStore extends CashLock {
    /** Read by callers that change a stored setting; kept for the store's state. */
    public static boolean enabled;
    /** Set once the saved balances were loaded in this process. */
    public static boolean loaded;

    // "e2:abc:a:1" (entry abc of a series) gives the series key "s:abc".
    public static String keyOf(String label) {
        return "s:" + label.substring(3, label.indexOf(':', 3));
    }
}
