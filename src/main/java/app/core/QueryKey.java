/*
 * Immutable query key. It copies the id sets and amounts into unmodifiable collections, reduces
 * the progress reporter to its index and two formatted dates, and trims the filter text. equals
 * and hashCode cover all of these. The context snapshot is compared loosely or strictly depending
 * on whether the filter is empty.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class QueryKey {
    public final Set includedIds;
    public final Set excludedIds;
    public final int flags;
    public final String filter;
    public final String primaryName;
    public final String secondaryName;
    public final List values;
    public final boolean inverted;
    public final ContextSnapshot key;

    public QueryKey(LinkedHashSet included,
             LinkedHashSet excluded,
             ProgressReporter cancel,
             String query,
             List amounts,
             boolean invert,
             ContextSnapshot contextKey) {
        // The copies keep insertion order, and a null set becomes the empty set, so null and empty
        // inputs produce equal keys.
        includedIds = included == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(included));
        excludedIds = excluded == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(excluded));
        flags = cancel == null ? 0 : cancel.index;
        // cancel.data and cancel.owner must be JalaliDate values. Only their formatted strings are
        // kept.
        primaryName = cancel == null || cancel.data == null ? null : ((JalaliDate) cancel.data).format();
        secondaryName = cancel == null || cancel.owner == null ? null : ((JalaliDate) cancel.owner).format();
        // A null or blank query becomes "", and " rent " matches "rent" after trimming.
        filter = query == null ? "" : query.trim();
        values = amounts == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(amounts));
        inverted = invert;
        key = contextKey;
    }

    /** Without a filter text a looser context comparison is enough. */
    public boolean matchesKey(ContextSnapshot current) {
        return filter.isEmpty() ? key.isSameAs(current) : key.equals(current);
    }

    @Override public boolean equals(Object obj) {
        if (!(obj instanceof QueryKey)) return false;
        QueryKey other = (QueryKey) obj;
        return Objects.equals(includedIds, other.includedIds)
                && Objects.equals(excludedIds, other.excludedIds)
                && flags == other.flags
                && Objects.equals(primaryName, other.primaryName)
                && Objects.equals(secondaryName, other.secondaryName)
                && filter.equals(other.filter)
                && values.equals(other.values)
                && inverted == other.inverted
                && matchesKey(other.key);
    }

    @Override public int hashCode() {
        // hashCode must agree with equals. With an empty filter, the context contributes only a
        // hash of these six fields, so contexts that isSameAs treats as equal must agree on them.
        return Objects.hash(includedIds, excludedIds, flags, primaryName, secondaryName, filter, values,
                inverted, filter.isEmpty()
                        ? Objects.hash(key.appVersion, key.region, key.language, key.settingsKey,
                                key.enabled, key.timeZone.getID())
                        : key.hashCode());
    }
}
