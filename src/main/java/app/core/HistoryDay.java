/*
 * Mutable holder for a JalaliDate's running totals and item lists. The BigInteger totals start at
 * zero and the lists start empty. lastUpdate and dirty are left for callers to set.
 */
package app.core;

import java.math.BigInteger;
import java.util.ArrayList;

public final class HistoryDay {
    public final JalaliDate store;
    public BigInteger total = BigInteger.ZERO;
    public BigInteger inflow = BigInteger.ZERO;
    public BigInteger outflow = BigInteger.ZERO;
    public final ArrayList items = new ArrayList<>();
    public final ArrayList extraItems = new ArrayList<>();
    public final ArrayList history = new ArrayList<>();
    public long lastUpdate;
    public boolean dirty;

    public HistoryDay(JalaliDate store) {
        this.store = store;
    }
}
