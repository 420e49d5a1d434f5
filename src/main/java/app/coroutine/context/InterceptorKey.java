/*
 * The single key under which the interceptor element is looked up.
 */
package app.coroutine.context;

public final class InterceptorKey implements ContextKey {
	public static final InterceptorKey instance = new InterceptorKey();
}
