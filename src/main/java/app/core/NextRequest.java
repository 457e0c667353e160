/*
 * What working out a commitment's next reminder needs besides the commitment: the job's stop
 * signal, the account calendar, the reference time, the occurrences already sent (keyed by time
 * and digest), whether this is the first configuration, and the previous occurrence if any.
 */
package app.core;

import java.util.HashSet;

public final class NextRequest {
    public final StopSignal lock;
    public final CalendarType account;
    public final long reference;
    public final HashSet sent;
    public final boolean first;
    public final Long previous;

    public NextRequest(StopSignal lock, CalendarType account, long reference, HashSet sent, boolean first, Long previous) {
        this.lock = lock;
        this.account = account;
        this.reference = reference;
        this.sent = sent;
        this.first = first;
        this.previous = previous;
    }
}
