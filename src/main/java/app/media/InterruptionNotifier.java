package app.media;

public final class InterruptionNotifier implements Runnable {
    public final PlaybackManager controller;
    public final int requestId;
    public final int sessionId;
    public final int generation;
    public final String eventName;
    public InterruptionNotifier(
            PlaybackManager controller, int requestId, int sessionId, int generation, String eventName) {
        this.controller = controller;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.generation = generation;
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        // Sent only if nothing moved on since posting. Any focus change, new request or new
        // playback epoch drops the event.
        if (controller.engineAttached
                && controller.playbackActive
                && controller.focusRequest != null
                && requestId == controller.focusToken
                && sessionId == controller.focusVersion
                && generation == controller.playbackEpoch) {
            controller.methodChannel.invokeMethod("onInterruption", eventName, null);
        }
    }
}
