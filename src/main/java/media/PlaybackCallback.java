/*
 * Routes media session controls to the playback service. Pause, stop, and a custom stop action
 * naming this callback's token each call stopIfCurrent with the token the callback was built with.
 * As a result, pause ends playback through that call rather than pausing it.
 */
package media;

import android.media.session.MediaSession;
import android.os.Bundle;

import app.rennera.rennera_platform.RenneraPlaybackService;

public final class PlaybackCallback extends MediaSession.Callback {
    public final RenneraPlaybackService service;
    public final long token;

    public PlaybackCallback(RenneraPlaybackService service, long token) {
        this.service = service;
        this.token = token;
    }

    @Override
    public final void onCustomAction(String action, Bundle extras) {
        // Only the stop action carrying this session's token is handled.
        if (action.equals("app.rennera.rennera_platform.STOP_PLAYBACK:" + token)) {
            service.stopIfCurrent(token);
        }
    }

    @Override
    public final void onPause() {
        service.stopIfCurrent(token);
    }

    @Override
    public final void onStop() {
        service.stopIfCurrent(token);
    }
}
