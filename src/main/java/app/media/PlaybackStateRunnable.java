/*
 * A Runnable with two unrelated jobs picked by kind, with target cast to suit each. Kind 0 asks
 * the Dart side to stop by invoking "onInterruption" with "stopRequested" on the manager's method
 * channel. It does so only while the engine is attached, playback is active and requestId still
 * equals playbackEpoch. Any other kind reports a system UI change to Flutter, reading requestId as
 * a bit field.
 */
package app.media;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class PlaybackStateRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int requestId;

    public PlaybackStateRunnable(Object target, int requestId, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PlaybackManager manager = (PlaybackManager) target;
                // A task queued for epoch 5 does nothing if playback has since restarted as epoch
                // 6.
                if (manager.engineAttached && manager.playbackActive && requestId == manager.playbackEpoch) {
                    MethodChannel channel = manager.methodChannel;
                    if (channel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("channel");
                        throw null;
                    }
                    channel.invokeMethod("onInterruption", "stopRequested",
                            null);
                }
                break;
            }
            default: {
                PlatformPlugin plugin = (PlatformPlugin) target;
                // When bit value 4 is clear, true is sent; for example 2 sends true and 6 sends
                // false.
                if ((requestId & 4) == 0) {
                    plugin.platformChannel.channel.invokeMethod("SystemChrome.systemUIChange",
                            Arrays.asList(new Boolean[]{true}), null);
                } else {
                    plugin.platformChannel.channel.invokeMethod("SystemChrome.systemUIChange",
                            Arrays.asList(new Boolean[]{false}), null);
                }
            }
        }
    }
}
