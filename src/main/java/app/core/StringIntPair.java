/*
 * Immutable holder pairing a String name with an int count.
 */
package app.core;

public final class StringIntPair {
    public final String name;
    public final int count;

    public StringIntPair(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
