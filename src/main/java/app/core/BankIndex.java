/*
 * Loads the bank sender table and the message parser's patterns ahead of a refresh the user asked
 * for, so the first message the scan reads does not pay for them.
 */
package app.core;

public final class BankIndex {
    public static void warm() {
        BankPatterns.bankFor("");
        SmsParser.parse("", "", 0L);
    }
}
