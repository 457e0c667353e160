/*
 * Checked exception that carries only an int code for the caller to read.
 */
package app.core;

/**
 * Exception that only carries an error code.
 */
public final class ErrorCodeException extends Exception {
    public final int code;

    public ErrorCodeException(int code) {
        // No message, no cause, no suppression and no stack trace.
        super(null, null, false, false);
        this.code = code;
    }

}
