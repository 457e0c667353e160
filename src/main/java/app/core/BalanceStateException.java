/*
 * Unchecked exception subtype that carries a message together with its underlying cause.
 */
package app.core;

public final class BalanceStateException extends IllegalStateException {
    public BalanceStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
