/*
 * Writes entries for a ParsedSms from two raw lists, possibly throwing IOException.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;

    public interface RecordWriter {
        void writeEntries(ParsedSms parsed, ArrayList first, ArrayList second) throws IOException;
    }
