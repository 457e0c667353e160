/*
 * Immutable bundle of a flag, a timestamp and an id set; the set is stored by reference, not
 * copied.
 */
package app.core;

import java.util.HashSet;

public final class CachedSelection {
		public final boolean flag;
		public final long timestamp;

		public final HashSet ids;

		public CachedSelection(boolean account, long date, HashSet recordIds) {
			flag = account;
			timestamp = date;
			ids = recordIds;
		}
	}
