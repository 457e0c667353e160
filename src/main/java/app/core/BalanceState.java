/*
 * Mutable balance record keyed by type and group codes, with starting and current balances that
 * begin at zero and an untyped entry list.
 */
package app.core;

import java.math.BigInteger;
import java.util.ArrayList;

public final class BalanceState {
    public final int typeCode;
    public final int groupCode;
    public BigInteger startingBalance = BigInteger.ZERO;
    public BigInteger balance = BigInteger.ZERO;
    public final ArrayList entries = new ArrayList();
    public BalanceState(int typeCode, int groupCode) { this.typeCode = typeCode; this.groupCode = groupCode; }
}
