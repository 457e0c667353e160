/*
 * Immutable wrapper holding one long value, stored exactly as passed.
 */
package app.core;

public final class EpochMillis {
		public final long millis;

		public EpochMillis(long value) {
			millis = value;
		}
	}
