/*
 * Provides a read-only list over an array of enum constants, exposed as Kotlin EnumEntries. Size
 * and get read the array directly. get throws IndexOutOfBoundsException with the index and size in
 * its message. Membership and index lookups skip scanning: they take the element's ordinal, check
 * that the array holds that very instance at that position, and return the ordinal. This relies on
 * the array being in ordinal order.
 */
package enumlist;

import errors.Errors;

import java.io.Serializable;
import java.util.RandomAccess;

import kotlin.collections.AbstractList;
import kotlin.enums.EnumEntries;

public final class EnumList extends AbstractList implements EnumEntries, RandomAccess, Serializable {
    public final Enum[] values;

    public EnumList(Enum[] values) {
        super();
        this.values = values;
    }

    @Override
    public final int getSize() {
        return values.length;
    }

    @Override
    public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        }
        int ordinal = ((Enum) element).ordinal();
        // The identity check rejects a constant of another enum type whose ordinal happens to fall
        // in range, since values at that slot is a different object.
        if ((ordinal >= 0 && ordinal < values.length ? values[ordinal] : null) != element) {
            return false;
        }
        return true;
    }

    @Override
    public final Object get(int index) {
        Object[] entries = values;
        int length = entries.length;
        if (index >= 0 && index < length) {
            return entries[index];
        }
        // Index 5 on three entries throws with "index: 5, size: 3".
        Errors.throwIndexOutOfBoundsWithDetails("index: ", index, ", size: ", length);
        // Never reached, because the helper always throws; it satisfies the compiler, which sees a
        // void call.
        throw null;
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        int ordinal = ((Enum) element).ordinal();
        if ((ordinal >= 0 && ordinal < values.length ? values[ordinal] : null) != element) {
            return -1;
        }
        return ordinal;
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        int ordinal = ((Enum) element).ordinal();
        // Ordinals are unique within the array, so the last index equals the first.
        if ((ordinal >= 0 && ordinal < values.length ? values[ordinal] : null) != element) {
            return -1;
        }
        return ordinal;
    }
}
