// Stand-in for the window-layout library's consumer (androidx.window is not served here).
package host;

import layout.LayoutInfo;

public interface LayoutConsumer {
    void accept(LayoutInfo info);
}
