/*
 * Contract the tracker drives: it receives a TrackerCallback, then registers and unregisters
 * activities by window token.
 */
package app.lifecycle;

/**
 * Handed in by the tracker's caller: reports each registered activity's layout to the callback.
 */
public interface ActivityBridge extends LayoutComponent {
    void setCallback(TrackerCallback callback);

    void register(android.os.IBinder token, android.app.Activity activity);

    void unregister(android.app.Activity activity);
}
