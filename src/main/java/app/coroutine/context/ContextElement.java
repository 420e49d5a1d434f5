/*
 * A single context entry that exposes the key it is stored under.
 */
package app.coroutine.context;

public interface ContextElement extends ElementContext {
	ContextKey getKey();
}
