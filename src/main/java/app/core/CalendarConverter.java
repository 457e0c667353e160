/*
 * One commitment as the commitments screen and its schedule see it: so far only the first and last
 * due times (milliseconds; last is null for an open-ended series) that its ResultCallback schedule
 * is built from.
 */
package app.core;

public final class CalendarConverter {
    public long start;
    public Long end;
}
