/*
 * Commitment totals: a settled due of a stored monthly debt no longer counts in its DailyBalance,
 * and a due amount changed through DefinitionUpdate weighs in with its new amount.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DailyBalanceTest {
    Context context;
    long jan10;
    long feb10;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        EditorRegistry.source = null;
        context = RuntimeEnvironment.getApplication();
        ZoneId zone = ZoneId.systemDefault();
        jan10 = LocalDate.of(2024, 1, 10).atStartOfDay(zone).toInstant().toEpochMilli();
        feb10 = LocalDate.of(2024, 2, 10).atStartOfDay(zone).toInstant().toEpochMilli();
        CalendarConverter loan = new CalendarConverter("loan", "Loan", -500L, 3, jan10, null, CalendarType.GREGORIAN, zone, false, 0L, Collections.emptyMap());
        EditorRegistry.apply(context, session -> {
            session.save(loan);
            return null;
        });
    }

    DailyBalance balanceOnMarch15() {
        CalendarConverter stored = CashLock.loadCommitments(context).get(0);
        return new DailyBalance(stored, CalendarType.GREGORIAN, LocalDate.of(2024, 3, 15));
    }

    @Test
    public void settledDueLeavesTheOutstandingDues() {
        EditorRegistry.apply(context, session -> session.recordSettlement("loan", jan10, true));
        DailyBalance balance = balanceOnMarch15();
        // Dues on January 10, February 10 and March 10; the first is paid.
        assertEquals(2L, balance.count);
        assertEquals(BigInteger.valueOf(-1000L), balance.weightedTotal);
    }

    @Test
    public void changedDueAmountWeighsIn() {
        assertEquals(Boolean.TRUE, EditorRegistry.apply(context, new DefinitionUpdate("loan", feb10, true, -800L)));
        // A sign that differs from the debt's is refused.
        assertEquals(Boolean.FALSE, EditorRegistry.apply(context, new DefinitionUpdate("loan", feb10, true, 800L)));
        assertEquals(BigInteger.valueOf(-1800L), balanceOnMarch15().weightedTotal);
    }
}
