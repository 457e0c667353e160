/*
 * Resolves a DataSource request chosen by kind. Kinds 0 and 1 pass the string source and afterId
 * to loadPage with its flag off or on. The default kind reads one page of settlement rows after
 * afterId for the definition found by the source list's query.
 */
package app.core;

import android.database.Cursor;

import java.util.ArrayList;

public final class SettlementLoader implements Resolver {
    public final int kind;
    public final Object source;
    public final long afterId;

    public SettlementLoader(Object source, long afterId, int kind) {
        this.kind = kind;
        this.source = source;
        this.afterId = afterId;
    }

    @Override
    public final Object resolve(DataSource dataSource) {
        switch (this.kind) {
            case 0:
                return dataSource.loadPage((String) this.source, this.afterId, false);
            case 1:
                return dataSource.loadPage((String) this.source, this.afterId, true);
            default:
                SettlementList settlementList = ((PagedIterator) this.source).source;
                String lookupId = settlementList.query;
                boolean cached = settlementList.cached;
                ArrayList arrayList = new ArrayList();
                boolean more = true;
                CommitmentDeepLink definition = dataSource.find(lookupId, true);
                // A negative afterId is clamped to 0, so -5 starts the scan at the first row.
                long max = Math.max(0, this.afterId);
                boolean hasMore = false;
                // With no definition the page is empty, reports no more rows and keeps the clamped
                // cursor.
                if (definition != null) {
                    long definitionId = definition.dueTime;
                    Cursor query = dataSource.db.query("settlements", new String[]{"id", "lookup", "payload"}, "definition_id=? AND id>?", new String[]{Long.toString(definitionId), Long.toString(max)}, null, null, "id ASC");
                    try {
                        while (true) {
                            if (!query.moveToNext()) {
                                more = false;
                                break;
                            }
                            SettlementRecord c = dataSource.readSettlement(query, definitionId);
                            long day = c.day;
                            // A row joins the page only with an id of at least 1 and a cached flag
                            // equal to the list's.
                            boolean matches = day >= 1 && day <= Long.MAX_VALUE && cached == c.settled;
                            // A full page stops before the next matching row
                            if (matches && arrayList.size() == 256) {
                                break;
                            }
                            // The cursor also moves past rows that were skipped, so they are not
                            // read again; the row that stopped a full page is not passed, so the
                            // next page starts with it.
                            max = c.rowId;
                            if (matches) {
                                arrayList.add(new SettlementRecord(max, c.day, c.settled));
                            }
                        }
                    } catch (Throwable error) {
                        // On failure the cursor is still closed, and a close error is attached as
                        // suppressed to the original one.
                        if (query != null) {
                            try {
                                query.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        }
                        throw error;
                    }
                    query.close();
                    // More rows are reported only when the loop stopped on a full page of 256, not
                    // when the rows ran out.
                    hasMore = more;
                }
                return new EntryPage(arrayList, max, hasMore);
        }
    }
}
