/*
 * Receives Android audio playback configuration changes and passes them on as a set to the owning
 * PlaybackManager's scheduleDuckRetry.
 */
package app.media;

import android.media.AudioManager;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class PlaybackCallback extends AudioManager.AudioPlaybackCallback {
    public final PlaybackManager manager;

    public PlaybackCallback(PlaybackManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onPlaybackConfigChanged(List configs) {
        // A null list is forwarded as null rather than as an empty set.
        Set configSet = configs != null ? CollectionsKt.toSet(configs) : null;
        this.manager.scheduleDuckRetry(configSet);
    }
}
