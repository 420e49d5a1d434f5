// Stand-in for the window-layout library's window dimensions (androidx.window is not served here).
package layout;

public final class WindowDimensions {
    public static final int defaultSize = 0;
}
