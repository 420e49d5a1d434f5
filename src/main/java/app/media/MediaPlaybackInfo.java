/*
 * Models one playback state and derives a status line from its phase and device count. toList
 * exports every field except positionMs, while equals and hashCode compare all eight fields,
 * including positionMs. A null taskId is tolerated throughout, but title and phase are
 * dereferenced directly.
 */
package app.media;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable snapshot of media playback state.
 *
 * [phase] is "playing", "scheduled" or any other value, which is shown as
 * preparing.
 */
public final class MediaPlaybackInfo {
    /**
     * The parameters list durationMs before positionMs; callers must pass them in that order.
     */
    public MediaPlaybackInfo(
        String taskId,
        String title,
        String phase,
        long durationMs,
        long positionMs,
        int deviceCount,
        boolean isMaster,
        boolean outputSuppressed
    ) {
        this.taskId = taskId;
        this.title = title;
        this.phase = phase;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.deviceCount = deviceCount;
        this.isMaster = isMaster;
        this.outputSuppressed = outputSuppressed;
    }

    /** Initial snapshot without a task. */
    public static final MediaPlaybackInfo EMPTY =
        new MediaPlaybackInfo(null, "和鸣 · 同步播放", "preparing", 0, 0, 1, false, false);

    /** May be null. */
    public final String taskId;
    public final String title;
    public final String phase;
    public final long positionMs;
    public final long durationMs;
    public final int deviceCount;
    public final boolean isMaster;
    public final boolean outputSuppressed;

    /** All fields except the position, in declaration order of the constructor. */
    public final List toList() {
        // Seven elements, with the position left out. For EMPTY this gives null, the default
        // title, "preparing", 0, 1, false, false, with the numbers and flags boxed.
        return CollectionsKt.listOf(new Object[] {
            taskId, title, phase, durationMs, deviceCount, isMaster, outputSuppressed
        });
    }

    public String getStatusText() {
        String stateLabel;
        // A string switch calls hashCode on phase, so a null phase throws NullPointerException
        // here.
        switch (phase) {
            case "playing":
                stateLabel = "正在播放";
                break;
            case "scheduled":
                stateLabel = "即将同步播放";
                break;
            // Every phase other than the two cases gets the preparing label, including "preparing"
            // itself.
            default:
                stateLabel = "正在准备";
                break;
        }
        // Example: phase "playing" with deviceCount 3 yields "正在播放 · 3 台设备".
        return stateLabel + " · " + deviceCount + " 台设备";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaPlaybackInfo)) {
            return false;
        }
        MediaPlaybackInfo other = (MediaPlaybackInfo) o;
        // Only taskId is compared with a null-tolerant check; a null title or phase on this
        // instance throws.
        return Intrinsics.areEqual(taskId, other.taskId)
            && title.equals(other.title)
            && phase.equals(other.phase)
            && durationMs == other.durationMs
            && positionMs == other.positionMs
            && deviceCount == other.deviceCount
            && isMaster == other.isMaster
            && outputSuppressed == other.outputSuppressed;
    }

    @Override
    public final int hashCode() {
        // A null taskId contributes 0, matching the null-tolerant comparison in equals.
        int result = taskId == null ? 0 : taskId.hashCode();
        result = (31 * result) + title.hashCode();
        result = (31 * result) + phase.hashCode();
        result = (31 * result) + Long.hashCode(durationMs);
        result = (31 * result) + Long.hashCode(positionMs);
        result = (31 * result) + Integer.hashCode(deviceCount);
        result = (31 * result) + Boolean.hashCode(isMaster);
        result = (31 * result) + Boolean.hashCode(outputSuppressed);
        return result;
    }

    @Override
    public final String toString() {
        return "MediaPlaybackInfo(taskId=" + taskId + ", title=" + title + ", phase=" + phase
            + ", durationMs=" + durationMs + ", positionMs=" + positionMs + ", deviceCount=" + deviceCount
            + ", isMaster=" + isMaster + ", outputSuppressed=" + outputSuppressed + ")";
    }

}
