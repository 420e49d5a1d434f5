// Stand-in for the window-layout library's backend interface (androidx.window is not served here).
package backend;

import android.content.Context;

import dispatch.CallbackExecutor;

import host.LayoutConsumer;

public interface LayoutBackend {
    void addListener(Context context, CallbackExecutor executor, LayoutConsumer listener);

    void removeListener(LayoutConsumer listener);
}
