/*
 * Provides static helpers that build an exception message by appending a prefix and the given
 * values in argument order, then throw it. None of them returns normally, even though each is
 * declared to, so callers follow a call with "throw null" to satisfy Java's flow analysis.
 * throwIOException declares its checked IOException. throwNoSuchField instead raises the checked
 * NoSuchFieldException through sneakyThrow without any throws clause.
 */
package errors;

import java.io.IOException;

public final class Errors {
    public static void throwClassCast() {
        throw new ClassCastException();
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgumentWithIndex(String prefix, int index) {
        // Values are appended with no separator, so the prefix must carry its own spacing; prefix
        // "index: " and 5 give "index: 5".
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwIllegalArgumentWithDetail(String prefix, int index, Object detail) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        sb.append(detail);
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Message order is prefix, index, detail, size; ("i=", 3, " n=", 2) gives "i=3 n=2".
     */
    public static void throwIllegalArgumentWithDetails(String prefix, int index, Object detail, int size) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        sb.append(detail);
        sb.append(size);
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * The suffix follows the size, so ("index ", 4, " of ", 3, " items") gives "index 4 of 3
     * items".
     */
    public static void throwIndexOutOfBounds(String prefix, int index, Object detail, int size, Object suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        sb.append(detail);
        sb.append(size);
        sb.append(suffix);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    public static void throwIOException(String prefix, Object detail) throws IOException {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(detail);
        throw new IOException(sb.toString());
    }

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIndexOutOfBoundsWithIndex(String prefix, int index) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    public static void throwIndexOutOfBoundsWithDetails(String prefix, int index, Object detail, int size) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        sb.append(detail);
        sb.append(size);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    public static void throwIllegalStateWithDetail(String prefix, Object detail) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(detail);
        throw new IllegalStateException(sb.toString());
    }

    public static void throwNoSuchField(String prefix, Object detail) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(detail);
        // sneakyThrow never returns; its return type only lets the call be written as a throw
        // statement.
        throw sneakyThrow(new NoSuchFieldException(sb.toString()));
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown unchanged,
        // while the compiler infers an unchecked T at the call site.
        throw (T) thrown;
    }
}
