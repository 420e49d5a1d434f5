/*
 * Handles a timeout for a pending start of the playback service, keyed by requestId in the
 * service's static registry. If the entry is still present, it is removed and its completion is
 * invoked with an IllegalStateException, failing the waiting caller. Then, if the service is
 * active for the same epoch and no other pending start in the registry belongs to that epoch,
 * playback is stopped through AndroidUtils. The stop is skipped when the live service instance
 * already carries this epoch.
 */
package app.media;

import android.content.Context;

import app.rennera.rennera_platform.RenneraPlaybackService;
import app.rennera.util.AndroidUtils;

import java.util.Collection;
import java.util.Iterator;

public final class ServiceStartRunnable implements Runnable {
    public final int requestId;
    public final long serviceEpoch;
    public final Context context;

    public ServiceStartRunnable(int requestId, long serviceEpoch, Context context) {
        this.requestId = requestId;
        this.serviceEpoch = serviceEpoch;
        this.context = context;
    }

    @Override
    public final void run() {
        // remove returns null when the start already finished and took its entry out, and in that
        // case this runnable does nothing at all.
        PendingStart pending = (PendingStart) RenneraPlaybackService.registry.remove(requestId);
        if (pending != null) {
            pending.completion.invoke(new IllegalStateException("\u542f\u52a8\u540e\u53f0\u64ad\u653e\u670d\u52a1\u8d85\u65f6"));
        }
        if (pending != null && RenneraPlaybackService.active && serviceEpoch == RenneraPlaybackService.currentEpoch) {
            Collection pendingStarts = RenneraPlaybackService.registry.values();
            boolean hasPending = false;
            if (pendingStarts != null) {
                if (pendingStarts.isEmpty()) {
                } else {
                    Iterator iterator = pendingStarts.iterator();
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        // Finding another waiting start for the same epoch leaves the service
                        // running for it.
                        if (((PendingStart) iterator.next()).epoch == serviceEpoch) {
                            hasPending = true;
                            break;
                        }
                    } while (true);
                }
            }
            if (!hasPending) {
                RenneraPlaybackService service = RenneraPlaybackService.current;
                // With serviceEpoch 7, a live instance at epoch 7 is kept, while a null instance
                // or one at epoch 6 leads to stopPlayback.
                if (service == null || service.epoch != serviceEpoch) {
                    AndroidUtils.stopPlayback(context);
                }
            }
        }
    }
}
