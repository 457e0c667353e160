/*
 * One day of a Timeline's year, month and day tree: the day's date in the timeline's calendar and
 * the sum of the amounts dated on it.
 */
package app.core;

public final class DayBucket {
    public final JalaliDate date;
    public final AmountAccumulator totals = new AmountAccumulator();

    public DayBucket(JalaliDate date) {
        this.date = date;
    }
}
