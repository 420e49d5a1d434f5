/*
 * A Runnable for the main handler that picks its work by kind: 2 invokes a Function0, and 3 sends
 * onInterruption with audioOutputChanged over the manager's method channel.
 */
package app.media;

import kotlin.jvm.functions.Function0;

/**
 * kind 2 runs a Function0 target; kind 3 tells Dart that the audio output changed while playback
 * is active.
 */
public final class MainHandlerTask implements Runnable {
    public final int kind;
    public final Object target;

    public MainHandlerTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                ((Function0) target).invoke();
                break;
            case 3:
                PlaybackManager manager = (PlaybackManager) target;
                // Both flags are read when the task runs, not when it is posted, so a change in
                // between still stops the message; any other kind does nothing.
                if (manager.engineAttached && manager.playbackActive) {
                    manager.methodChannel.invokeMethod("onInterruption", "audioOutputChanged", null);
                }
                break;
        }
    }
}
