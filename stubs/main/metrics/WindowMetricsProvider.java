// Stand-in for the window-layout library's window metrics calculator (androidx.window is not
// served here).
package metrics;

import android.content.Context;

import compat.WindowMetricsHolder;

public final class WindowMetricsProvider {
    public static final WindowMetricsProvider DEFAULT = new WindowMetricsProvider();

    public WindowMetricsHolder compute(Context activity) {
        return new WindowMetricsHolder();
    }
}
