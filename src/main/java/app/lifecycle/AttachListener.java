/*
 * Waits for a view to attach to its window, then registers the activity with the bridge under the
 * token from the activity's window attributes.
 */
package app.lifecycle;

/**
 * Registers the activity with the bridge once its window is attached, then removes itself.
 */
public final class AttachListener implements android.view.View.OnAttachStateChangeListener {
    public final ActivityBridge bridge;
    public final android.app.Activity activity;

    public AttachListener(ActivityBridge bridge, android.app.Activity activity) {
        this.bridge = bridge;
        this.activity = activity;
    }

    @Override
    public final void onViewAttachedToWindow(android.view.View view) {
        // Removing itself first makes registration happen once per listener, even if the view
        // detaches and attaches again.
        view.removeOnAttachStateChangeListener(this);
        this.bridge.register(this.activity.getWindow().getAttributes().token, this.activity);
    }

    @Override
    public final void onViewDetachedFromWindow(android.view.View view) {
    }
}
