/*
 * Stand-in for the phone's SMS inbox (content://sms), which Robolectric lacks: a ContentProvider
 * over the messages of a text file. In the file each message is a block of lines, blocks separated
 * by a blank line: the sender address, the date in milliseconds since the epoch, then the body,
 * which may take several lines. Lines starting with '#' outside a block are comments. Every
 * message is an inbox message (type 1), so content://sms and content://sms/inbox answer the same
 * rows. A query answers the columns it names (all of _id, address, date, body and type for a null
 * projection), keeps the rows that meet a selection of "column op ?" terms joined by AND, and
 * orders them by date, newest first unless the sort order says ASC.
 */
package app.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class SmsInboxProvider extends ContentProvider {
    public static final List<String> COLUMNS = Arrays.asList("_id", "address", "date", "body", "type");
    public final ArrayList<Object[]> rows = new ArrayList<>();

    /** Registers a provider for the authority "sms" and fills it with the messages of the file. */
    public static SmsInboxProvider install(String path) throws IOException {
        SmsInboxProvider provider = Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
        provider.load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        return provider;
    }

    public void load(String text) {
        ArrayList<String> block = new ArrayList<>();
        for (String line : (text + "\n\n").split("\r?\n", -1)) {
            if (!line.trim().isEmpty()) {
                if (!block.isEmpty() || !line.startsWith("#")) block.add(line);
            } else if (!block.isEmpty()) {
                String body = String.join("\n", block.subList(2, block.size()));
                rows.add(new Object[]{(long) rows.size() + 1, block.get(0).trim(),
                        Long.parseLong(block.get(1).trim()), body, 1L});
                block.clear();
            }
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS.toArray(new String[0]);
        ArrayList<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            if (selection == null || meets(row, selection, selectionArgs)) kept.add(row);
        }
        Comparator<Object[]> byDate = Comparator.comparingLong(row -> (Long) row[2]);
        kept.sort(sortOrder != null && sortOrder.toUpperCase().contains("ASC") ? byDate : byDate.reversed());
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : kept) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row[COLUMNS.indexOf(columns[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    // Each term is "column op ?", taking the next argument; text columns compare with = and !=.
    private static boolean meets(Object[] row, String selection, String[] args) {
        String[] terms = selection.trim().split("(?i)\\s+AND\\s+");
        for (int i = 0; i < terms.length; i++) {
            Object value = row[COLUMNS.indexOf(terms[i].trim().split("[\\s<>=!]")[0])];
            String op = terms[i].replaceAll("[^<>=!]", "");
            int order = value instanceof Long ? Long.compare((Long) value, Long.parseLong(args[i]))
                    : ((String) value).compareTo(args[i]);
            boolean met = switch (op) {
                case "=", "==" -> order == 0;
                case "!=", "<>" -> order != 0;
                case "<" -> order < 0;
                case "<=" -> order <= 0;
                case ">" -> order > 0;
                default -> order >= 0;
            };
            if (!met) return false;
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the inbox stand-in is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the inbox stand-in is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the inbox stand-in is read-only");
    }
}
