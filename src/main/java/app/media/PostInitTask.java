package app.media;

import kotlin.Unit;

public final class PostInitTask implements i1.a_2 {
    public final PlaybackManager controller;
    public PostInitTask(PlaybackManager controller) {
        this.controller = controller;
    }

    @Override
    public final Object a() {
        controller.mainHandler.post(
                new PlaybackStateRunnable(controller, controller.playbackEpoch, 0));
        return Unit.INSTANCE;
    }
}
