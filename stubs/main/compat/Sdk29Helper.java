// Stand-in for the window-layout library's API 29 metrics helper (androidx.window is not served here).
package compat;

public final class Sdk29Helper extends LegacyWindowHelper {
}
