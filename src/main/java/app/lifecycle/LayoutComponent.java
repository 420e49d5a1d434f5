package app.lifecycle;

/**
 * The window-layout source that ActivityWindowTracker is built on.
 */
public interface LayoutComponent {
}
