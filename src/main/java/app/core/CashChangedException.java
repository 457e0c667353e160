/*
 * Unchecked argument error carrying a fixed message about a changed cash transaction.
 */
package app.core;

public final class CashChangedException extends IllegalArgumentException {

    public CashChangedException() {
        super("cash transaction changed");
    }
}
