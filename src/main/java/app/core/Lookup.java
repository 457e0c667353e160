/*
 * One row found in a store: its row id and the value decoded from it.
 */
package app.core;

public final class Lookup {
    public final long id;
    public final Object value;

    public Lookup(long id, Object value) {
        this.id = id;
        this.value = value;
    }
}
