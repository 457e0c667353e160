/*
 * Holds mutable totals for one mode: three BigInteger sums that start at zero, a list of items, a
 * long total and a closed flag.
 */
package app.core;

import java.math.BigInteger;
import java.util.ArrayList;

public final class RunningTotals {
    public final int mode;
    public BigInteger low = BigInteger.ZERO;
    public BigInteger high = BigInteger.ZERO;
    public BigInteger net = BigInteger.ZERO;
    public final ArrayList items = new ArrayList();
    public long total;
    public boolean closed;

    public RunningTotals(int mode) {
        this.mode = mode;
    }
}
