/*
 * A Function0 that posts a kind-0 PlaybackStateRunnable to the controller's main handler, tagged
 * with the playbackEpoch read at invoke time.
 */
package app.media;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StopRequestNotifier implements Function0 {
    public final PlaybackManager controller;
    public StopRequestNotifier(PlaybackManager controller) {
        this.controller = controller;
    }

    @Override
    public final Object invoke() {
        controller.mainHandler.post(
                new PlaybackStateRunnable(controller, controller.playbackEpoch, 0));
        return Unit.INSTANCE;
    }
}
