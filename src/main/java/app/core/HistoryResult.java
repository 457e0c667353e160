/*
 * History query result that owns one closeable HistoryCursor and also holds totals taken from four
 * BigFraction periods, plus item, category, account, date and record collections. copy and close
 * both synchronize on the instance. A copy therefore either gets its own cursor copy or fails, and
 * close releases the cursor only once.
 */
package app.core;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class HistoryResult implements AutoCloseable {
  public HistoryCursor cursor;
  public final long count;
  public final List items;
  public final List dates, records;

  public final BigFraction openPeriod;
  public final BigInteger openBalance;
  public final BigInteger openIncome;
  public final BigInteger openExpense;

  public final BigFraction closePeriod;
  public final BigInteger closeIncome;
  public final BigInteger closeExpense;

  public final BigFraction prevPeriod;
  public final BigInteger prevIncome;
  public final BigInteger prevExpense;

  public final BigFraction nextPeriod;
  public final BigInteger nextIncome;
  public final BigInteger nextExpense;

  public final long transferCount;
  public final Map categories;
  public final Map accounts;

  public final boolean sorted;
  public final ContextSnapshot snapshot;

  public HistoryResult(BigFraction openFrac,
                BigFraction closeFrac,
                BigFraction prevFrac,
                BigFraction nextFrac,
                List items,
                Map categories,
                Map accounts,
                List dates,
                List records,
                long count,
                HistoryCursor cursor,
                boolean sorted,
                ContextSnapshot snapshot) {

    openPeriod = openFrac;
    closePeriod = closeFrac;
    prevPeriod = prevFrac;
    nextPeriod = nextFrac;

    // Only the open period supplies a balance, taken from its sum; each period's income and
    // expense come from its numerator and denominator fields.
    openBalance = openFrac.numerator;
    openIncome = openFrac.numerator;
    openExpense = openFrac.denominator;

    closeIncome = closeFrac.numerator;
    closeExpense = closeFrac.denominator;

    prevIncome = prevFrac.numerator;
    prevExpense = prevFrac.denominator;

    nextIncome = nextFrac.numerator;
    nextExpense = nextFrac.denominator;

    // transferCount, the transfers, is taken from the open period's scale, separately from the count argument.
    transferCount = openFrac.scale;
    // items, categories and accounts are wrapped as read-only views, so changes made through the
    // caller's original collections still show. dates and records are kept exactly as passed.
    this.items = Collections.unmodifiableList(items);
    this.categories = Collections.unmodifiableMap(categories);
    this.accounts = Collections.unmodifiableMap(accounts);
    this.dates = dates;
    this.records = records;
    this.count = count;
    this.cursor = cursor;
    this.sorted = sorted;
    this.snapshot = snapshot;
  }

  public final synchronized HistoryResult copy() {
    HistoryCursor current = this.cursor;
    if (current == null) {
      throw new IllegalStateException("history result is closed");
    } else {
      // The copy shares every collection and period with this result but gets its own copy of the
      // cursor, so each result closes its own cursor.
      return new HistoryResult(
        this.openPeriod,
        this.closePeriod,
        this.prevPeriod,
        this.nextPeriod,
        this.items,
        this.categories,
        this.accounts,
        this.dates,
        this.records,
        this.count,
        current.copy(),
        this.sorted,
        this.snapshot
      );
    }
  }

  @Override
  public final synchronized void close() {
    HistoryCursor current = this.cursor;
    // Nulling the field before closing makes a second close do nothing and makes any later copy
    // call throw.
    this.cursor = null;

    if (current != null) {
      current.close();
    }
  }
}
