/*
 * A fold callback whose behaviour is fixed by the integer kind passed at construction; context
 * folds hand it the running accumulator and each element in turn. Kind 0 joins element strings for
 * display, kind 1 merges one element into a context, and the remaining kinds either add the
 * element with plus or return a value without merging.
 */
package app.coroutine.context;

import errors.Errors;

import kotlin.jvm.functions.Function2;

public final class ContextOperation implements Function2 {
	public final int kind;

	public ContextOperation(int kind) {

		this.kind = kind;
	}

	// Fold step selected by kind.
	@Override
	public final Object invoke(Object acc, Object element) {
		switch (this.kind) {
			case 0:
				String str = (String) acc;
				ContextElement contextElement = (ContextElement) element;
				// The first element gets no separator, so folding A then B yields "A", then "A,
				// B".
				if (str.length() == 0) {
					return contextElement.toString();
				}
				return str + ", " + contextElement;
			case 1:
				ElementContext coroutineContext = (ElementContext) acc;
				ContextElement contextElement2 = (ContextElement) element;
				// Any element with the same key is dropped first, so the added element replaces it
				// instead of appearing twice.
				ElementContext minusKey = coroutineContext.minusKey(contextElement2.getKey());
				EmptyContext emptyContext = EmptyContext.INSTANCE;
				if (minusKey != emptyContext) {
					// Keep the interceptor element last in the chain.
					InterceptorKey interceptorKey = InterceptorKey.instance;
					ContextElement interceptor = minusKey.get(interceptorKey);
					if (interceptor == null) {
						return new LinkedContext(contextElement2, minusKey);
					}
					ElementContext minusKey2 = minusKey.minusKey(interceptorKey);
					return minusKey2 == emptyContext ? new LinkedContext(interceptor, contextElement2) : new LinkedContext(interceptor, new LinkedContext(contextElement2, minusKey2));
				}
				// When removing the key empties the accumulator, the element alone is the result,
				// so no chain ends in the empty context.
				return contextElement2;
			case 2:
				Boolean bool = (Boolean) acc;
				return bool;
			case 3:
				ElementContext coroutineContext2 = (ElementContext) acc;
				ContextElement contextElement4 = (ContextElement) element;
				return coroutineContext2.plus(contextElement4);
			case 4:
				ElementContext coroutineContext3 = (ElementContext) acc;
				ContextElement contextElement5 = (ContextElement) element;
				return coroutineContext3.plus(contextElement5);
			case 5:
				return acc;
			case 6:
				if (acc != null) {
					Errors.throwClassCast();
				}
				return null;
			default:
				return acc;
		}
	}
}
