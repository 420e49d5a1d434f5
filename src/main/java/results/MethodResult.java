/*
 * Keeps a Flutter MethodChannel.Result so code such as MethodCallRunnable can reply through it.
 */
package results;

import io.flutter.plugin.common.MethodChannel;

/**
 * A wrapped reply: the reply it hands on to.
 */
public final class MethodResult {
    public final MethodChannel.Result delegate;

    public MethodResult(MethodChannel.Result delegate) {
        this.delegate = delegate;
    }
}
