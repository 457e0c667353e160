/*
 * Orders the string keys that the account migrations walk, so a pass repeats the same way and a
 * tie between two keys that collapse into one always goes to the same key. Kind 12 orders the keys
 * of a JSON cache, 13 the saved balances' account keys; both use natural string order, which puts
 * an already normalized key before its variant with trailing whitespace.
 */
package app.core;

import java.util.Comparator;

public final class KeyComparator implements Comparator<String> {
    public final int kind;

    public KeyComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(String a, String b) {
        return a.compareTo(b);
    }
}
