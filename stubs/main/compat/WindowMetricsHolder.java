// Stand-in for the window-layout library's window metrics (androidx.window is not served here).
package compat;

public final class WindowMetricsHolder {
}
