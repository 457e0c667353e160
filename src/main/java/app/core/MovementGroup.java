/*
 * Holds a movement group's key, label, count and items as given; count is stored separately and
 * not derived from items.
 */
package app.core;

import java.util.List;

public final class MovementGroup {
	public final String key;
	public final String label;
	public final int count;
	public final List items;

	public MovementGroup(String key, String label, int count, List items) {
		this.key = key;
		this.label = label;
		this.count = count;
		this.items = items;
	}
}
