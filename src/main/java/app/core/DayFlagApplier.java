/*
 * Records a settlement flag for one day of one commitment through the editor in an EditorHolder.
 * The day becomes a civil day, both paths check the key and day, and the restored path also
 * requires the commitment to exist and rejects a conflicting earlier settlement. The shared
 * applied array's first slot is only ever set to true, so across many calls it tells whether any
 * of them changed something.
 */
package app.core;

import java.time.ZoneId;

public final class DayFlagApplier {
    public final CalendarConverter start;
    public final CalendarConverter end;
    public final boolean restored;
    public final EditorHolder store;
    public final boolean[] applied;

    public DayFlagApplier(CalendarConverter start, CalendarConverter end, boolean restored, EditorHolder store, boolean[] applied) {
        this.start = start;
        this.end = end;
        this.restored = restored;
        this.store = store;
        this.applied = applied;
    }

    public final void apply(long day, boolean flag) {
        final String key = start.id;
        // When start has no callback, the day is turned into a date in the system time zone and
        // then into a civil day by end's callback; otherwise day is already civil and is used
        // unchanged.
        final long civil = start.schedule == null ? end.schedule.toEpochMillis(ResultCallback.toLocalDate(day, ZoneId.systemDefault())) : day;
        final boolean changed;
        if (restored) {
            CommitmentChecks.requireKey(key);
            CommitmentChecks.requireDay(civil);
            final CommitmentDeepLink definition = store.getEditor().find(key, true);
            if (definition == null) throw new IllegalArgumentException("missing restored commitment");
            final SettlementRecord prior = store.getEditor().findSettlement(definition.dueTime, civil);
            // A prior settlement for this definition's dueTime and day whose settled flag differs is
            // rejected rather than overwritten; an equal one passes on to recordSettlement.
            if (prior != null && prior.settled != flag) {
                throw new IllegalArgumentException("conflicting restored settlement civil days");
            }
            changed = store.getEditor().recordSettlement(key, civil, flag);
        } else {
            CommitmentChecks.requireKey(key);
            CommitmentChecks.requireDay(civil);
            changed = store.getEditor().recordSettlement(key, civil, flag);
        }
        if (changed) applied[0] = true;
    }
}
