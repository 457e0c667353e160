/*
 * Adds two boxed Integers; a null argument throws on unboxing.
 */
package app.core;

import java.util.function.BiFunction;

public final class IntSum implements BiFunction {
	@Override
	public Object apply(Object left, Object right) {
		return Integer.sum((Integer) left, (Integer) right);
	}
}
