/*
 * Reads one value from an EntryStore, failing with IOException or JSONException.
 */
package app.core;

import java.io.IOException;

import org.json.JSONException;

    public interface JsonValueReader {
        Object readValue(EntryStore r) throws IOException, JSONException;
    }
