// Stand-in for the window-layout library's API 36 metrics helper (androidx.window is not served here).
package compat;

public final class Sdk36Helper extends LegacyWindowHelper {
}
