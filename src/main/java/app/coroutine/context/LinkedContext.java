/*
 * A context of two or more elements stored as a left-leaning chain, where each node holds one
 * element plus the context to its left. Folding visits the left side first, so a node's own
 * element is processed last. Lookups walk leftward, removal rebuilds only the nodes above the
 * removed element, and equality compares element sets rather than order.
 */
package app.coroutine.context;

import java.io.Serializable;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import app.rennera.util.AndroidUtils;

public final class LinkedContext implements ElementContext, Serializable {
	public final ElementContext left;
	public final ContextElement element;

	public LinkedContext(ContextElement element, ElementContext left) {
		this.left = left;
		this.element = element;
	}

	@Override
	public final Object fold(Object initial, Function2 operation) {
		return operation.invoke(this.left.fold(initial, operation), this.element);
	}

	@Override
	public final ContextElement get(ContextKey key) {
		LinkedContext current = this;
		while (true) {
			// The outermost element is checked first, then the loop moves left; the first match
			// wins.
			ContextElement found = current.element.get(key);
			if (found != null)
				return found;
			ElementContext left = current.left;
			// The chain ends in a non-linked context, which answers the final lookup itself.
			if (!(left instanceof LinkedContext))
				return left.get(key);
			current = (LinkedContext) left;
		}
	}

	@Override
	public final boolean equals(Object other) {
		if (this != other) {
			if (other instanceof LinkedContext) {
				LinkedContext linkedContext = (LinkedContext) other;
				// Count the elements of both chains before comparing them.
				int otherCount = 2;
				LinkedContext walker = linkedContext;
				while (true) {
					ElementContext left = walker.left;
					walker = left instanceof LinkedContext ? (LinkedContext) left : null;
					if (walker == null)
						break;
					otherCount++;
				}
				int count = 2;
				walker = this;
				while (true) {
					ElementContext left = walker.left;
					walker = left instanceof LinkedContext ? (LinkedContext) left : null;
					if (walker == null)
						break;
					count++;
				}
				if (otherCount == count) {
					LinkedContext current = this;
					boolean same;
					while (true) {
						ContextElement currentElement = current.element;
						// With equal counts, finding every element of this chain in the other
						// means both hold the same elements, whatever their order.
						same = Intrinsics.areEqual(linkedContext.get(currentElement.getKey()), currentElement);
						if (!same) {
							break;
						}
						ElementContext left = current.left;
						if (!(left instanceof LinkedContext)) {
							// The leftmost entry of the chain is treated as a single element here.
							ContextElement leftElement = (ContextElement) left;
							same = Intrinsics.areEqual(linkedContext.get(leftElement.getKey()), leftElement);
							break;
						}
						current = (LinkedContext) left;
					}
					return same;
				}
			}

			return false;
		}
		return true;
	}

	@Override
	public final ElementContext minusKey(ContextKey key) {
		ContextElement currentElement = this.element;
		if (currentElement.get(key) != null)
			return this.left;

		ElementContext minusResult = this.left.minusKey(key);
		// The same instance coming back means the key was absent below, so this node is reused
		// unchanged.
		if (minusResult == this.left)
			return this;

		// Collapsing to the bare element keeps the empty context out of the chain.
		if (minusResult == EmptyContext.INSTANCE)
			return currentElement;

		return new LinkedContext(currentElement, minusResult);
	}

	@Override
	public final ElementContext plus(ElementContext context) {
		return AndroidUtils.combineContexts(this, context);
	}

	@Override
	public final int hashCode() {
		// The sum does not depend on order, which fits the order-insensitive equals.
		return this.element.hashCode() + this.left.hashCode();
	}

	@Override
	public final String toString() {
		return "[" + (String) fold("", new ContextOperation(0)) + "]";
	}
}
