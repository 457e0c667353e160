/*
 * Reads the long stored under a fixed key from an EntryStore, passing 0 as the default value.
 */
package app.core;

/**
 * Reads the long value stored under one key.
 */
public final class KeyedLongReader implements JsonValueReader {
    public final int key;

    public KeyedLongReader(int mode) {
        key = mode;
    }

    @Override
    public Object readValue(EntryStore entryStore) {
        return entryStore.readLong(key, 0L);
    }

}
