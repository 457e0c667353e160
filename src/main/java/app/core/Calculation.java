/*
 * A balance equation that holds: end balance minus start balance minus the movements' total.
 */
package app.core;

public final class Calculation {
    public final long start;
    public final long end;
    public final long total;

    public Calculation(long start, long end, long total) {
        this.start = start;
        this.end = end;
        this.total = total;
    }
}
