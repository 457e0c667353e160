/*
 * Per-month accumulator of income, expense and net as BigIntegers starting at zero, with a dirty
 * flag, a last-updated time and an entry list.
 */
package app.core;

import java.math.BigInteger;
import java.util.ArrayList;

public final class MonthSummary {
		public final int year, month;
		public long lastUpdated;
		public BigInteger income = BigInteger.ZERO;
		public BigInteger expense = BigInteger.ZERO;
		public BigInteger net = BigInteger.ZERO;
		public boolean dirty;
		public final ArrayList entries = new ArrayList();

		public MonthSummary(int y, int m) {
			year = y;
			month = m;
		}

		public final String monthKey() {
			return year + "/" + month;
		}
	}
