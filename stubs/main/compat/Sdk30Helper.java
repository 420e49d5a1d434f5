// Stand-in for the window-layout library's API 30 metrics helper (androidx.window is not served here).
package compat;

public final class Sdk30Helper extends LegacyWindowHelper {
}
