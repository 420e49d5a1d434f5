/*
 * Returns an enum constant's declaration position, counting from zero.
 */
package enums;

public final class EnumOrdinals {
    public static int ordinalOf(Enum value) {
        return value.ordinal();
    }
}
