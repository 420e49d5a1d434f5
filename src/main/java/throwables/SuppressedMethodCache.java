/*
 * Callers can check the field for null and then call invoke on it, instead of calling
 * addSuppressed directly.
 */
package throwables;

import java.lang.reflect.Method;

/**
 * Throwable.addSuppressed looked up once; null where the runtime lacks it.
 */
public final class SuppressedMethodCache {
    public static final Method method;

    static {
        // A local is used because the static final field must be assigned exactly once, after the
        // try.
        Method found;
        try {
            found = Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            found = null;
        }
        method = found;
    }
}
