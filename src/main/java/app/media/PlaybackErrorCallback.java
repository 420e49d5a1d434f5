/*
 * Completes a pending Flutter result once a playback start attempt finishes; it receives null on
 * success or the exception on failure. It first checks that the epoch captured at creation still
 * equals the manager's playbackEpoch and that the engine is attached and playback active. If not,
 * it replies with a "playback_service" error carrying a fixed message. On a real failure it marks
 * playback inactive and increments the epoch, so anything still holding the old epoch is treated
 * as stale.
 */
package app.media;

import android.app.ForegroundServiceStartNotAllowedException;
import android.os.Build;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PlaybackErrorCallback implements Function1 {
    public final int epoch;
    public final PlaybackManager manager;
    public final MethodChannel.Result result;

    public PlaybackErrorCallback(int epoch, PlaybackManager manager, MethodChannel.Result result) {
        this.epoch = epoch;
        this.manager = manager;
        this.result = result;
    }

    @Override
    public final Object invoke(Object failure) {
        Exception exception = (Exception) failure;
        String failureMessage;
        // The stale check comes first, so even a null (success) outcome is reported as an error
        // once the epoch has moved on, for example captured 4 while the manager is now at 5.
        if (this.epoch != this.manager.playbackEpoch || !this.manager.engineAttached || !this.manager.playbackActive) {
            failureMessage = "播放已结束";
            this.result.error("playback_service", failureMessage, null);
        } else if (exception == null) {
            this.result.success(null);
        } else {
            this.manager.playbackActive = false;
            this.manager.playbackEpoch++;
            // The exception class exists only from API 31, so the version test guards its use on
            // older systems.
            if (Build.VERSION.SDK_INT >= 31 &&
                    exception instanceof ForegroundServiceStartNotAllowedException) {
                failureMessage = "系统暂不允许从后台开始播放，请返回和鸣后重试";
            } else if ((failureMessage = exception.getMessage()) == null) {
                failureMessage = "播放已结束";
            }
            this.result.error("playback_service", failureMessage, null);
        }
        return Unit.INSTANCE;
    }
}
