package app.coroutine.context;

/**
 * Marker type of the keys that elements are stored and looked up under.
 */
public interface ContextKey {
}
