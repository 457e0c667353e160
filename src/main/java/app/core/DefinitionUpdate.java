/*
 * Sets or clears one keyed override value on a named commitment definition within a DbSession. It
 * returns false when the request does not fit the record, and true when the stored state already
 * matches or was rewritten. The overrides map is copied, changed, serialized, encrypted and
 * written back to the definitions row, and then listeners are notified.
 */
package app.core;

import android.content.ContentValues;

import java.util.Objects;
import java.util.TreeMap;

public final class DefinitionUpdate implements Resolver {
    public final String name;
    public final long key;
    public final boolean isNegative;
    public final Long value;

    public DefinitionUpdate(String name, long key, boolean isNegative, Long value) {
        this.name = name;
        this.key = key;
        this.isNegative = isNegative;
        this.value = value;
    }

    @Override
    public final Object resolve(DataSource session) {
        Long desired = this.value;
        Lookup lookup = session.lookup(name, true);
        if (lookup == null) return false;
        CalendarConverter record = (CalendarConverter) lookup.value;
        if (record.period == 0 || record.isNegative() != isNegative || !record.hasOccurrence(key)) {
            return false;
        }
        // A non-null value must be non-zero and match the record's sign; e.g. isNegative true with
        // value 5 gives 5 < 0 as false, which differs from true, so it is refused.
        if (desired != null && (desired == 0 || desired < 0 != isNegative)) {
            return false;
        }
        Long stored = record.overrideFor(key);
        // already up to date: nothing to write
        if (Objects.equals(stored, desired)) return true;
        // Setting the base value where no override exists already matches the effective state, so
        // nothing is written.
        if (desired != null && desired == record.amount && stored == null) {
            return true;
        }
        TreeMap<Long, Long> map = new TreeMap<>(record.overrides);
        // A value equal to the base, or null, removes the override, so the map only holds values
        // that differ from the base.
        if (desired != null && desired != record.amount) {
            map.put(key, desired);
        } else {
            map.remove(key);
        }
        ContentValues cv = new ContentValues();
        cv.put("payload", session.encrypt(record.serialize(map)));
        session.db.update(
                "definitions", cv, "id=?", new String[]{Long.toString(lookup.id)});
        session.notifyChanged();
        return true;
    }
}
