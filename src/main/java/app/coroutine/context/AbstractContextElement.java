/*
 * A context holding exactly one element under the key given at construction. Lookup and removal
 * act only when the requested key equals that key, and folding applies the operation once to this
 * element.
 */
package app.coroutine.context;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import app.rennera.util.AndroidUtils;

public abstract class AbstractContextElement implements ContextElement {
	public final ContextKey key;

	public AbstractContextElement(ContextKey key) {
		this.key = key;
	}

	@Override
	public final Object fold(Object initial, Function2 operation) {
		return operation.invoke(initial, this);
	}

	@Override
	public ContextElement get(ContextKey key) {
		if (Intrinsics.areEqual(getKey(), key)) {
			return this;
		}
		return null;
	}

	@Override
	public final ContextKey getKey() {
		return this.key;
	}

	@Override
	public ElementContext minusKey(ContextKey key) {
		// Removing its own key leaves nothing, so the shared empty context is returned instead of
		// null.
		return Intrinsics.areEqual(getKey(), key) ? EmptyContext.INSTANCE : this;
	}

	@Override
	public final ElementContext plus(ElementContext context) {
		return AndroidUtils.mergeContext(this, context);
	}
}
