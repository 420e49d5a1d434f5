package app.coroutine.context;

import compare.Equality;

import function.BinaryFunction;

import app.rennera.util.AndroidUtils;

/**
 * A lone element acts as a one-entry context. get and minusKey react only to its own key, and
 * minusKey otherwise returns this unchanged.
 */
public abstract class AbstractContextElement implements ContextElement {
	public final ContextKey key;

	public AbstractContextElement(ContextKey key) {
		this.key = key;
	}

	@Override
	public final Object fold(Object initial, BinaryFunction operation) {
		return operation.apply(initial, this);
	}

	@Override
	public ContextElement get(ContextKey key) {
		if (Equality.areEqual(getKey(), key)) {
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
		return Equality.areEqual(getKey(), key) ? EmptyContext.INSTANCE : this;
	}

	@Override
	public final ElementContext plus(ElementContext context) {
		return AndroidUtils.mergeContext(this, context);
	}
}
