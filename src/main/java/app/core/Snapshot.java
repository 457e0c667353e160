/*
 * Holds a version, its source and a read-only view of the items.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Snapshot {
	public final int version;
	public final BigFraction source;
	public final List items;

	public Snapshot(int version, BigFraction source, ArrayList items) {
		this.version = version;
		this.source = source;
		// The view wraps the caller's list, so later changes to that list still show through.
		this.items = Collections.unmodifiableList(items);
	}
}
