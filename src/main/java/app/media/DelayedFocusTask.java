/*
 * Runs deferred focus work for PlaybackManager in two roles chosen by kind. Kind 0 forwards a
 * preview interruption event to the client if the preview focus state has not changed since
 * scheduling; any other kind retries a permanently lost main focus once no other playback is
 * active. Both roles compare the token and a generation number captured at creation with the
 * controller's current values and do nothing when either differs.
 */
package app.media;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class DelayedFocusTask implements Runnable {
    public final int kind;
    public final PlaybackManager controller;
    public final int token;
    public final int generation;
    public final Object payload;

    public DelayedFocusTask(PlaybackManager controller, int token, int generation, Object payload, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.token = token;
        this.generation = generation;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                onRunPreview();
                break;
            default:
                onRunFocusLoss();
        }
    }

    /**
     * Re-requests main focus after a permanent loss, but only if that loss is still current, the
     * audio mode is normal (for example not in a call), and nothing besides the configuration in
     * payload is playing.
     */
    private void onRunFocusLoss() {
        AudioPlaybackConfiguration stateConfiguration = (AudioPlaybackConfiguration) payload;
        // Cleared first so the controller no longer sees this retry as pending, even when a check
        // below returns early.
        controller.pendingRetry = null;
        if (!controller.engineAttached
                || !controller.playbackActive
                || token != controller.focusToken
                || generation != controller.outputToken
                || controller.focusState != AudioManager.AUDIOFOCUS_LOSS
                || controller.audioManager.getMode() != AudioManager.MODE_NORMAL) return;
        Set<AudioPlaybackConfiguration> active = (Set<AudioPlaybackConfiguration>) controller.activeConfigurations();
        if (active == null) return;
        AudioPlaybackConfiguration preparing = controller.preparingConfiguration;
        // A configuration still being prepared is not counted as other playback.
        if (preparing != null) active = SetsKt.minus(active, preparing);
        AudioPlaybackConfiguration own = controller.focusedConfiguration;
        // Worked case: active {A, B}, preparing B, payload A and focusedConfiguration A give
        // external {} and the retry proceeds; if another player C is active, external is {C} and
        // it stops. A null payload leaves active unchanged, so any active configuration blocks the
        // retry.
        Set<AudioPlaybackConfiguration> external =
                stateConfiguration != null ? SetsKt.minus(active, stateConfiguration) : active;
        if (!Intrinsics.areEqual(own, stateConfiguration) || !external.isEmpty()) return;

        controller.resumePending = false;
        final AudioFocusRequest request = controller.focusRequest;
        if (request == null) return;
        // gainDeferred is raised before the request so AudioFocusListener skips a GAIN callback
        // for it; it is lowered again on an exception or refusal and left raised on success.
        controller.gainDeferred = true;
        int result;
        try {
            result = controller.audioManager.requestAudioFocus(request);
        } catch (RuntimeException exception) {
            controller.gainDeferred = false;
            return;
        }
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            controller.gainDeferred = false;
            return;
        }
        controller.focusState = AudioManager.AUDIOFOCUS_GAIN;
        // The new version is passed on to retryFocusGain together with empty Ref holders.
        int nextFocusVersion = ++controller.focusVersion;
        controller.focusActive = true;
        PlaybackManager.retryFocusGain(controller, token, generation,
                nextFocusVersion, stateConfiguration, new Ref.ObjectRef(),
                new Ref.IntRef(), new Ref.IntRef());
    }

    private void onRunPreview() {
        // payload is the event name to send.
        String eventName = (String) payload;
        // generation must equal previewVersion, which AudioFocusListener increments on every
        // accepted preview change, so a newer change silences this event.
        if (!controller.engineAttached
                || controller.playbackActive
                || controller.focusRequest != null
                || controller.previewFocusRequest == null
                || token != controller.previewToken
                || generation != controller.previewVersion) {
            return;
        }
        controller.methodChannel.invokeMethod("onInterruption", eventName, null);
    }
}
