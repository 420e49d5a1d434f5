package app.media;

import channels.InvokeChannel;
import checks.PropertyChecks;
import io.flutter.plugin.platform.c_2;

import java.util.Arrays;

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
                PlaybackManager service = (PlaybackManager) target;
                // Sent only if this request's epoch is still current, so a stop queued for an
                // earlier playback does nothing.
                if (service.engineAttached && service.playbackActive && requestId == service.playbackEpoch) {
                    InvokeChannel channel = service.methodChannel;
                    if (channel == null) {
                        // A missing channel is a setup failure. The helper throws and `throw null`
                        // only satisfies the compiler.
                        PropertyChecks.throwUninitialized("channel");
                        throw null;
                    }
                    channel.send("onInterruption", "stopRequested",
                            null);
                }
                break;
            }
            default: {
                c_2 controller = (c_2) target;
                // Bit 4 of the flags picks the single boolean sent: clear sends true, set sends
                // false.
                if ((requestId & 4) == 0) {
                    ((InvokeChannel) controller.b.b.payload).send("SystemChrome.systemUIChange",
                            Arrays.asList(new Boolean[]{true}), null);
                } else {
                    ((InvokeChannel) controller.b.b.payload).send("SystemChrome.systemUIChange",
                            Arrays.asList(new Boolean[]{false}), null);
                }
            }
        }
    }
}
