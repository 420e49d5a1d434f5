/*
 * Only the first character is checked, so "." and ".." also match.
 */
package text;

public final class StringUtils {
    /**
     * Hidden names, those starting with '.', are left out of a scan.
     */
    public static boolean isIgnoredName(String name) {
        return name.startsWith(".");
    }
}
