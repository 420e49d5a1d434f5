/*
 * Receives audio focus changes from AudioManager and applies them to PlaybackManager in one of two
 * roles chosen by kind: 0 for the main playback request, anything else for the preview request. A
 * change is acted on only while the engine is attached and the token still matches the
 * controller's current token, so callbacks from a replaced request are dropped. Accepted changes
 * bump focusVersion or previewVersion, which the delayed runnables compare before they fire, and
 * forward a named event.
 */
package app.media;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    /**
     * 0 selects the main-focus branch; any other value is treated as preview.
     */
    public final int kind;
    public final PlaybackManager controller;
    /**
     * Identifies the request this listener was created for; compared with focusToken or
     * previewToken.
     */
    public final int token;
    public AudioFocusListener(PlaybackManager controller, int token, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.token = token;
    }

    @Override
    public final void onAudioFocusChange(int change) {
        switch (kind) {
            case 0:
                // A GAIN is skipped while focusLost or gainDeferred is set; DelayedFocusTask
                // raises gainDeferred before it re-requests focus and records GAIN itself when
                // granted.
                if (controller.engineAttached
                        && controller.playbackActive
                        && token == controller.focusToken
                        && controller.focusRequest != null
                        && !(change == AudioManager.AUDIOFOCUS_GAIN && controller.focusLost)
                        && !(change == AudioManager.AUDIOFOCUS_GAIN && controller.gainDeferred)) {
                    controller.cancelPendingRetry();
                    controller.focusActive = false;
                    // Bumping the version invalidates any InterruptionNotifier built with the old
                    // value, so only the latest change can reach the client.
                    controller.focusVersion++;
                    controller.focusState = change;
                    controller.resumePending = false;
                    switch (change) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            controller.dispatchFocusEvent("audioFocusLost");
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            controller.dispatchFocusEvent("audioFocusDucked");
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            controller.dispatchFocusEvent("audioFocusGained");
                            break;
                    }
                    // Only a permanent loss schedules a retry, handing over the playback
                    // configurations active right now; transient losses and ducking schedule
                    // nothing here.
                    if (change == AudioManager.AUDIOFOCUS_LOSS)
                        controller.scheduleDuckRetry(controller.activeConfigurations());
                }
                break;
            default:
                // Preview changes count only when no main request exists and playback is inactive,
                // while main changes need playback active, so the two branches cannot both act on
                // the same state.
                if (controller.engineAttached
                        && !controller.playbackActive
                        && controller.focusRequest == null
                        && controller.previewFocusRequest != null
                        && token == controller.previewToken
                ) {
                    // previewVersion is the generation a kind-0 DelayedFocusTask must match to
                    // send its event.
                    controller.previewVersion++;
                    controller.previewFocusState = change;
                    switch (change) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            controller.dispatchPreviewEvent("previewFocusLost");
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            controller.dispatchPreviewEvent("previewFocusGained");
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            controller.dispatchPreviewEvent("previewFocusDucked");
                            break;
                    }
                }
        }
    }
}
