/*
 * Receives a picked date, stores it on the entry dialog, refreshes the dialog's date and time
 * display, then restarts its preview with 0.
 */
package app.core;

import java.util.function.LongConsumer;

public final class TimeSetter implements LongConsumer {
		public final HistoryEntryDialog target;

		public TimeSetter(HistoryEntryDialog target) {
			this.target = target;
		}

		@Override public final void accept(long pickedDate) {
			target.dateMillis = pickedDate;
			target.updateDateTime();
			target.restartPreview(0L);
		}
	}
