/*
 * Read-only List of settlement ids backed by a DataSource, which every call queries afresh.
 * readWithin uses the DataSource bound to the current thread after checking that its store id and
 * commitments hash still match this list. With no bound source, it runs the query through
 * Checks.runInContext. A mismatch throws IllegalStateException, so a reader sees either consistent
 * data or an error asking it to restart.
 */
package app.core;

import android.content.Context;

import java.util.AbstractList;
import java.util.Iterator;

public final class SettlementList extends AbstractList {
    public final long version;
    public final boolean cached;
    public final Context appContext;
    public final String commitmentsHash;
    public final String query;
    public final String storeId;

    public SettlementList(Context context, String id, String hash, long version, String query, boolean cached) {
        Context applicationContext;
        applicationContext = context.getApplicationContext();
        // The application context is kept when one exists; otherwise the context passed in is
        // used.
        this.appContext = applicationContext != null ? applicationContext : context;
        this.storeId = id;
        this.commitmentsHash = hash;
        this.version = version;
        this.query = query;
        this.cached = cached;
    }
    public final void verifyConsistency(DataSource store) {
        if (!this.storeId.equals(store.storeId)) throw new IllegalStateException("commitment store changed");
        if (!store.commitmentsHash.equals(this.commitmentsHash)) throw new IllegalStateException("commitments changed; restart read");
    }
    public final Object readWithin(Resolver query) {
        try {
            DataSource store = (DataSource) Checks.current.get();
            if (store != null) {
                this.verifyConsistency(store);
                return query.resolve(store);
            } else {
                return Checks.runInContext(this.appContext, new TaskHandler(this, query, 7));
            }
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("settlement read failed", error);
        }
    }
    @Override public final boolean contains(Object value) {
        // Only a positive Long can be contained; an Integer 5 or a Long 0 returns false without
        // touching the store.
        return value instanceof Long target && target > 0L ? ((Boolean) this.readWithin(new TaskHandler(this, target, 6))).booleanValue() : false;
    }
    @Override public final Object get(int index) {
        // Only negative indexes are rejected here; the upper bound is left to the query.
        if (index < 0) throw new IndexOutOfBoundsException();
        else return (Long) this.readWithin(new LedgerQueryTask(this, index));
    }
    @Override public final Iterator iterator() {
        return new PagedIterator(this);
    }
    @Override public final int size() {
        return (Integer) this.readWithin(new TaskAdapter(this, 3));
    }
}
