/*
 * Delivers a deferred onInterruption event over the method channel only if nothing changed since
 * it was created: focus token, focusVersion and playbackEpoch must still match, with playback
 * active and a focus request held. AudioFocusListener bumps focusVersion on every accepted change,
 * so a later change silences this notifier.
 */
package app.media;

public final class InterruptionNotifier implements Runnable {
    public final PlaybackManager controller;
    public final int focusToken;
    public final int focusVersion;
    public final int epoch;
    public final String eventName;
    public InterruptionNotifier(
            PlaybackManager controller, int focusToken, int focusVersion, int epoch, String eventName) {
        this.controller = controller;
        this.focusToken = focusToken;
        this.focusVersion = focusVersion;
        this.epoch = epoch;
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        if (controller.engineAttached
                && controller.playbackActive
                && controller.focusRequest != null
                && focusToken == controller.focusToken
                && focusVersion == controller.focusVersion
                && epoch == controller.playbackEpoch) {
            controller.methodChannel.invokeMethod("onInterruption", eventName, null);
        }
    }
}
