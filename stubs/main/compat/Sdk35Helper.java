// Stand-in for the window-layout library's API 35 metrics helper (androidx.window is not served here).
package compat;

public final class Sdk35Helper extends LegacyWindowHelper {
}
