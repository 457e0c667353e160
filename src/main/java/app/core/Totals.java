/*
 * Mutable accumulator of BigInteger amounts, a count and three lists. All amounts start at zero,
 * so an untouched Totals reads as zero rather than null.
 */
package app.core;

import java.math.BigInteger;
import java.util.ArrayList;

public final class Totals {
    public BigInteger minimum = BigInteger.ZERO;
    public BigInteger maximum = BigInteger.ZERO;
    public final ArrayList entries = new ArrayList<>();
    public final ArrayList labels = new ArrayList<>();
    public final ArrayList sources = new ArrayList<>();
    public long count;
    public BigInteger balance = BigInteger.ZERO;
    public BigInteger income = BigInteger.ZERO;
    public BigInteger expense = BigInteger.ZERO;
    public BigInteger total = BigInteger.ZERO;
}
