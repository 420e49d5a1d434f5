package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NoisyReceiver extends BroadcastReceiver {
    public final PlaybackManager manager;

    public NoisyReceiver(PlaybackManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // The hash comparison is only a quick pre-check. equals decides. A null intent or action
        // is ignored.
        if (action != null && action.hashCode() == -549244379 && action.equals("android.media.AUDIO_BECOMING_NOISY")) {
            // Posted rather than run inline, with the same task used for device changes.
            manager.mainHandler.post(new MainHandlerTask(3, manager));
        }
    }
}
