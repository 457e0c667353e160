/*
 * Tells a cash period load whether it is still wanted: true while requestId is still the history
 * entry dialog's current request. AccountKeys.loadPeriod asks it between its steps and stops with
 * a CancellationException once a newer request has replaced this one.
 */
package app.core;

import java.util.function.BooleanSupplier;

public final class PeriodCallback implements BooleanSupplier {
    public final HistoryEntryDialog owner;
    public final int requestId;

    public PeriodCallback(HistoryEntryDialog owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public final boolean getAsBoolean() {
        return requestId == owner.requestId;
    }
}
