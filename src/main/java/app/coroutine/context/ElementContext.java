package app.coroutine.context;

import function.BinaryFunction;

/**
 * The implementations shown return the receiver itself from minusKey when the key is absent.
 */
public interface ElementContext {
	Object fold(Object initial, BinaryFunction operation);

	ContextElement get(ContextKey key);

	ElementContext minusKey(ContextKey key);

	ElementContext plus(ElementContext context);
}
