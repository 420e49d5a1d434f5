/*
 * Listens for the system's audio-becoming-noisy broadcast, sent for example when headphones are
 * unplugged. It answers by posting a MainHandlerTask of kind 3 to the playback manager's main
 * handler, the same task DeviceCallback posts when the output devices change.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public final class NoisyReceiver extends BroadcastReceiver {
    public final PlaybackManager manager;

    public NoisyReceiver(PlaybackManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or action is ignored.
        if (action != null && action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            manager.mainHandler.post(new MainHandlerTask(3, manager));
        }
    }
}
