/*
 * Holds a fixed set of commitment criteria: a calendar converter, start and end dates that may be
 * null because they are boxed Longs, recurring and paid flags, and a note.
 */
package app.core;

public final class CommitmentFilter {
    public final CalendarConverter profile;
    public final Long startDate;
    public final Long endDate;
    public final boolean isRecurring;
    public final boolean isPaid;
    public final String note;

    public CommitmentFilter(CalendarConverter calendarConverter, Long startDate, Long endDate, boolean recurring, boolean paid, String note) {
        profile = calendarConverter;
        this.startDate = startDate;
        this.endDate = endDate;
        isRecurring = recurring;
        isPaid = paid;
        this.note = note;
    }
}
