/*
 * Finds one stored commitment by id: kind 1 gives its record (null when it is not stored), any
 * other kind its row id and record as a CommitmentDeepLink.
 */
package app.core;

public final class KeyLookup implements Resolver {
    public final String key;
    public final int kind;

    public KeyLookup(String key, int kind) {
        this.key = key;
        this.kind = kind;
    }

    @Override
    public final Object resolve(DataSource session) {
        CommitmentDeepLink found = session.find(key, true);
        if (kind != 1) return found;
        return found == null ? null : found.commitmentId;
    }
}
