/*
 * Holds an immutable value whose numerator is set at construction to denominator plus offset (10
 * and 3 give 13), with a scale and a sign kept alongside.
 */
package app.core;

import java.math.BigInteger;

public final class BigFraction {
    public final BigInteger numerator;
    public final BigInteger denominator;
    public final BigInteger offset;
    public final long scale;
    public final boolean negative;

    public BigFraction(BigInteger denominator, BigInteger offset, long scale, boolean negative) {
        this.numerator = denominator.add(offset);
        this.denominator = denominator;
        this.offset = offset;
        this.scale = scale;
        this.negative = negative;
    }
}
