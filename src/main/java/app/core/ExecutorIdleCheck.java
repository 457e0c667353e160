/*
 * A BooleanSupplier whose getAsBoolean always returns false, after reading HistoryDialogController.executor.
 */
package app.core;

import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

public final class ExecutorIdleCheck implements BooleanSupplier {
    @Override
    public final boolean getAsBoolean() {
        ExecutorService executor = HistoryDialogController.executor;
        return false;
    }
}
