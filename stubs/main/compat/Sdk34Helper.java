// Stand-in for the window-layout library's API 34 metrics helper (androidx.window is not served here).
package compat;

public final class Sdk34Helper extends LegacyWindowHelper {
}
