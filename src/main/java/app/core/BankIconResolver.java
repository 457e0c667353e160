/*
 * The logo drawable for a bank id, 0 when there is none. The app ships no bank logos, so every
 * bank resolves to 0 and its row falls back to the lettered avatar.
 */
package app.core;

public final class BankIconResolver {
    public static int resolve(String bankId) {
        return 0;
    }
}
