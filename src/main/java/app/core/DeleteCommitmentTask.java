/*
 * Deletes one stored commitment (kind 0): its definition row and the settlements recorded for it
 * go, and a deleted:<lookup> tombstone in store_meta keeps a later restore from bringing it back.
 * Gives whether a commitment was deleted.
 */
package app.core;

public final class DeleteCommitmentTask implements Resolver {
    public final String id;
    public final int kind;

    public DeleteCommitmentTask(String id, int kind) {
        this.id = id;
        this.kind = kind;
    }

    @Override
    public final Object resolve(DataSource session) {
        CommitmentDeepLink found = session.find(id, true);
        if (found == null) return Boolean.FALSE;
        session.db.delete("settlements", "definition_id=?", new String[]{Long.toString(found.dueTime)});
        session.db.delete("definitions", "id=?", new String[]{Long.toString(found.dueTime)});
        StoreSchema.writeMeta(session.db, "deleted:" + session.keyFor(id), "1");
        session.notifyChanged();
        return Boolean.TRUE;
    }
}
