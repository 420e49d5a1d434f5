// Stand-in for androidx.core's window compat (not served here): enabled makes the decor fit the
// system windows.
package compat;

import android.view.Window;

public final class SystemBarsHelper {
    public static void applyApi30(Window window, boolean enabled) {
        window.setDecorFitsSystemWindows(enabled);
    }

    public static void applyApi35(Window window, boolean enabled) {
        window.setDecorFitsSystemWindows(enabled);
    }
}
