/*
 * An immutable holder for a single name string, set once at construction.
 */
package app.core;

public final class NameHolder {
    public final String value;

    public NameHolder(String value) {
        this.value = value;
    }
}
