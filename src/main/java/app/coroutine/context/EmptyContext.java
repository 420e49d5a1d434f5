/*
 * A context with no elements, shared as one instance. Folding returns the initial value, lookups
 * find nothing, removal returns itself and plus returns its argument, so it is the identity for
 * combination.
 */
package app.coroutine.context;

import java.io.Serializable;

import kotlin.jvm.functions.Function2;

public final class EmptyContext implements ElementContext, Serializable {
	public static final EmptyContext INSTANCE = new EmptyContext();

	@Override
	public final Object fold(Object initial, Function2 operation) {
		return initial;
	}

	@Override
	public final ContextElement get(ContextKey key) {
		return null;
	}

	@Override
	public final int hashCode() {
		return 0;
	}

	@Override
	public final ElementContext minusKey(ContextKey key) {
		return this;
	}

	@Override
	public final String toString() {
		return "EmptyCoroutineContext";
	}

	@Override
	public final ElementContext plus(ElementContext context) {
		return context;
	}
}
