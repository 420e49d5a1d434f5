// Stand-in for the window-layout library's layout info (androidx.window is not served here): the
// window's display features.
package layout;

import java.util.List;

public final class LayoutInfo {
    public final List displayFeatures;

    public LayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
