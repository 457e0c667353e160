/*
 * Immutable record of an amount, begin and end values and a label, stored as passed with no check
 * that begin comes before end.
 */
package app.core;

public final class TimedEntry {
        public final long amount;
        public final long begin;
        public final long end;
        public final String label;

        public TimedEntry(long amount, long begin, long end, String label) {
            this.amount = amount;
            this.begin = begin;
            this.end = end;
            this.label = label;
        }
    }
