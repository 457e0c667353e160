/*
 * Keeps two running BigInteger totals by sign, with zero added to negativeSum, plus a row count
 * and a flag that stays true once any row sets it. snapshot copies the four values into a
 * BigFraction without resetting them.
 */
package app.core;

import java.math.BigInteger;

/**
 * Sums positive amounts and the remaining amounts separately, counting rows and collecting a flag.
 */
public final class AmountAccumulator {
    public BigInteger positiveSum = BigInteger.ZERO;
    public BigInteger negativeSum = BigInteger.ZERO;
    public long count;
    public boolean flagged;

    public final void add(BigInteger amount, boolean countedRow, boolean flaggedRow) {
        if (amount.signum() > 0) {
            positiveSum = positiveSum.add(amount);
        } else {
            negativeSum = negativeSum.add(amount);
        }
        if (countedRow) {
            count++;
        }
        flagged |= flaggedRow;
    }

    public final BigFraction snapshot() {
        return new BigFraction(positiveSum, negativeSum, count, flagged);
    }
}
