// Stand-in for the window-layout library's API 31 metrics helper (androidx.window is not served here).
package compat;

public final class Sdk31Helper extends LegacyWindowHelper {
}
