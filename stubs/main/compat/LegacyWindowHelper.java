// Stand-in for the window-layout library's per-API metrics helpers (androidx.window is not served
// here); the SdkNNHelper classes extend it.
package compat;

public class LegacyWindowHelper {
    public WindowMetricsHolder createMetrics() {
        return new WindowMetricsHolder();
    }
}
