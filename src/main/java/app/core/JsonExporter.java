/*
 * Streams data to a shared JsonWriter in three roles: readValue pages through entries writing
 * kind, key, archived, note and tags objects, resolve writes one of two arrays chosen by mode, and
 * accept writes one history entry. readValue and accept write bare objects, so the caller must open and
 * close the surrounding array. Checked exceptions in resolve are rethrown unchecked.
 */
package app.core;

import android.database.Cursor;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public final class JsonExporter implements JsonSink, Resolver, JsonValueReader {
	public final int mode;
	public final JsonWriter writer;

	public JsonExporter(JsonWriter writer, int mode) {
		this.mode = mode;
		this.writer = writer;
	}

	@Override
	public Object readValue(EntryStore entryStore) throws IOException {
		long offset = 0;
		while (true) {
			// Each page starts at the previous page's timestamp; the loop ends once a page reports
			// it is not active.
			StorePage page = entryStore.readPage(0, offset);
			List rows = page.entries;
			for (int index = 0; index < rows.size(); index++) {
				TaggedEntry row = (TaggedEntry) rows.get(index);
				JSONObject metadata = ContextHelper.readJson(entryStore, row.label);
				int kind = row.kind;
				// Rows whose metadata lacks their kind are skipped.
				if (!ContextHelper.hasKind(metadata, kind)) {
					continue;
				}
				// archived is true only when the metadata has a true "a"+kind flag, e.g. "a3" for
				// kind 3.
				writer.beginObject().name("kind").value(kind).name("key").value(row.label).name("archived").value(metadata != null && metadata.optBoolean("a" + kind));
				writer.name("note").value(row.note).name("tags").beginArray();
				for (Object tag : row.tags) writer.value((String) tag);
				writer.endArray().endObject();
			}
			if (!page.active) {
				return null;
			}
			offset = page.timestamp;
		}
	}

	@Override
	public Object resolve(DataSource dataSource) {
		try {
			switch (mode) {
				// Every mode other than 1 lists the values of store_meta rows whose key starts
				// with "deleted:", ordered by key.
				default: {
					writer.beginArray();
					try (Cursor cursor = dataSource.db.query("store_meta", new String[]{"value"}, "key LIKE ?", new String[]{"deleted:%"}, null, null, "key ASC")) {
						while (cursor.moveToNext()) {
							writer.value(cursor.getString(0));
						}
					}
					writer.endArray();
					break;
				}
				case 1: {
					writer.beginArray();
					try (Cursor cursor = dataSource.db.query("definitions", new String[]{"id", "lookup", "payload"}, null, null, null, null, "id ASC")) {
						while (cursor.moveToNext()) {
							// Each definitions row is read through dataSource.readRow and written
							// as a commitment.
							CalendarConverter commitment = (CalendarConverter) dataSource.readRow(cursor, true).value;
							EditorRegistry.writeCommitment(writer, commitment);
						}
					}
					writer.endArray();
					break;
				}
			}
			return null;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void accept(LedgerEntry entry) throws IOException {
		writer.beginObject().name("bank").value(entry.bank).name("date").value(entry.date).name("amount").value(entry.amount);
		// Optional fields are left out rather than written as null.
		if (entry.account != null) writer.name("account").value(entry.account);
		if (entry.balance != null) writer.name("bal").value(entry.balance);
		if (entry.signature != null) writer.name("sig").value(entry.signature);
		if (entry.content != null) writer.name("content").value(entry.content);
		writer.endObject();
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
