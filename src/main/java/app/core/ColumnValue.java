/*
 * Reads one column from an EntryStore by finding the entry for columnName and columnIndex and
 * formatting it with format and strict. A missing entry yields Boolean.FALSE, never null.
 */
package app.core;

import org.json.JSONException;

public final class ColumnValue implements JsonValueReader {
    public final int columnIndex; public final String columnName; public final String format;
    public final boolean strict;
    public ColumnValue(int columnIndex, String columnName, String format, boolean strict) { this.columnIndex = columnIndex; this.columnName = columnName; this.format = format; this.strict = strict; }
    @Override public final Object readValue(EntryStore entries) throws JSONException {
        TaggedEntry entry = entries.find(columnName, columnIndex);
        return entry == null ? Boolean.FALSE
                : ContextHelper.moveEntry(entries, entry, format, strict);
    }
}
