/*
 * A keyed collection of context elements that supports folding, lookup by key, removal by key and
 * combination.
 */
package app.coroutine.context;

import kotlin.jvm.functions.Function2;

public interface ElementContext {
	Object fold(Object initial, Function2 operation);

	ContextElement get(ContextKey key);

	ElementContext minusKey(ContextKey key);

	ElementContext plus(ElementContext context);
}
