/*
 * Runnable whose work is chosen by kind, with state, resolver and callback holding different types
 * per kind and cast in run. Kind 0 reads one batch of MediaStore rows into maps through a
 * CursorHolder and posts a kind 1 task to handler.mainHandler. Kind 1 answers the dispatcher with
 * that batch or with a cancellation error. The holder's position (0 audio, 1 video, 2 done) and
 * its open cursor persist between batches, so each kind 0 run resumes where the previous one
 * stopped. Kinds 2 and 3 answer a MethodChannel result only while the manager's engine is
 * attached.
 */
package app.media;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.OperationCanceledException;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import text.StringUtils;

public final class ScanTask implements Runnable {
    /**
     * Meaning depends on kind; see the constructor comment.
     */
    public final Object state;
    public final Object resolver;
    public final Object callback;
    public final int kind;

    // kind 0: read the next batch of media rows (state, handler, dispatcher)
    // kind 1: deliver a finished batch (state, response, dispatcher)
    // kind 2: deliver a playback result (manager, result, response)
    // kind 3: deliver a playback error (manager, result, error)
    public ScanTask(Object state, Object resolver, Object callback, int kind) {
        this.kind = kind;
        this.state = state;
        this.resolver = resolver;
        this.callback = callback;
    }

    /**
     * Builds a kind 1 task; the batch map is stored in resolver and the dispatcher in callback,
     * the reverse of the parameter order.
     */
    public ScanTask(CursorHolder state, MainThreadDispatcher callback, Map resolver) {
        this.kind = 1;
        this.state = state;
        this.resolver = resolver;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Reads up to 200 rows, audio first and then video, and hands the batch to the main thread.
                CursorHolder holder = (CursorHolder) this.state;
                MediaChannelHandler handler = (MediaChannelHandler) this.resolver;
                MainThreadDispatcher dispatcher = (MainThreadDispatcher) this.callback;
                try {
                    // Capacity matches the 200-item batch limit below.
                    ArrayList<Map<String, Object>> items = new ArrayList<>(200);
                    scan:
                    while (items.size() < 200 && holder.position < 2) {
                        // Checked on every iteration, so a close takes effect between rows.
                        if (holder.closed.get()) {
                            throw new OperationCanceledException();
                        }

                        boolean audio = holder.position == 0;
                        String category = audio ? "audio" : "video";
                        String permission = audio ? handler.getAudioPermissionStatus() : handler.getMediaPermissionStatus();
                        // A denied category is skipped with no warning, and its cursor is closed.
                        if (permission.equals("denied")) {
                            holder.closeCursor();
                            ++holder.position;
                            continue;
                        }

                        Uri uri;
                        if (audio) {
                            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        }

                        try {
                            // The cursor is opened lazily and kept in the holder, so the next
                            // batch continues after the last row read.
                            if (holder.cursor == null) {
                                holder.cursor = handler.queryMedia(uri, holder.cancelSignal);
                            }

                            Cursor current = holder.cursor;
                            // Each iteration advances exactly one row; a null cursor is treated
                            // like an empty one.
                            if (current == null || !current.moveToNext()) {
                                // This category is exhausted; continue with the next one.
                                holder.closeCursor();
                                ++holder.position;
                                continue;
                            }

                            long mediaId = current.getLong(current.getColumnIndexOrThrow("_id"));
                            long sizeBytes = current.getLong(current.getColumnIndexOrThrow("_size"));
                            String name = current.getString(current.getColumnIndexOrThrow("_display_name"));
                            // Rows with a negative id, a size of zero or less, a null name or an
                            // ignored name consume a row but add nothing.
                            if (mediaId >= 0L && sizeBytes > 0L && name != null && !StringUtils.isIgnoredName(name)) {
                                String data = current.getString(current.getColumnIndexOrThrow("_data"));
                                // excludedRoots lists excluded folder paths. The "/" suffix makes
                                // "/a/b" exclude "/a/b/c" but not "/a/bc".
                                if (data != null && !holder.excludedRoots.isEmpty()) {
                                    for (int index = 0, size = holder.excludedRoots.size(); index < size; index++) {
                                        String root = (String) holder.excludedRoots.get(index);
                                        // Labeled continue restarts the outer loop, which reads
                                        // the next row from the same cursor because position is
                                        // unchanged.
                                        if (data.equals(root) || data.startsWith(root + "/")) {
                                            // Files inside excluded folders are skipped.
                                            continue scan;
                                        }
                                    }
                                }

                                // The content URI with the id appended serves as both sourceId and
                                // locator.
                                String sourceId = ContentUris.withAppendedId(uri, mediaId).toString();
                                long modifiedSeconds = current.getLong(current.getColumnIndexOrThrow("date_modified"));
                                long duration = current.getLong(current.getColumnIndexOrThrow("duration"));
                                String folder = "";
                                // From API 29, relative_path is used with slashes trimmed, so
                                // "Music/Rock/" becomes "Music/Rock". Earlier versions use only
                                // the parent directory name of _data, so "/storage/x/Music/a.mp3"
                                // gives "Music".
                                if (Build.VERSION.SDK_INT >= 29) {
                                    folder = current.getString(current.getColumnIndexOrThrow("relative_path"));
                                    if (folder == null) {
                                        folder = "";
                                    }

                                    folder = StringsKt.trim(folder, '/');
                                } else if (data != null) {
                                    File parentFile = new File(data).getParentFile();
                                    if (parentFile != null) {
                                        folder = parentFile.getName();
                                    }
                                }

                                // date_modified is in seconds and is scaled to milliseconds, so
                                // 1200 becomes 1200000. Negative times and durations become 0, and
                                // name and folder are cut to 1024 characters.
                                items.add((Map<String, Object>) MapsKt.mapOf(new Pair[]{new Pair("sourceId", sourceId), new Pair("locator", sourceId), new Pair("name", StringsKt.take(name, 1024)), new Pair("category", category), new Pair("sizeBytes", sizeBytes), new Pair("modifiedMs", (modifiedSeconds < 0L ? 0L : modifiedSeconds) * 1000L), new Pair("durationMs", duration < 0L ? 0L : duration), new Pair("folder", StringsKt.take(folder, 1024))}));
                            }
                        } catch (SecurityException securityException) {
                            // A permission change abandons only this category, records a warning
                            // and lets the loop move on to video or finish.
                            holder.closeCursor();
                            ++holder.position;
                            holder.warnings.add(audio ? "音频读取权限已变化，请重新授权或刷新" : "视频读取权限已变化，请重新授权或刷新");
                        } catch (OperationCanceledException cancelled) {
                            // Rethrown so the generic catch below does not swallow it, and the
                            // outer handler reports scan_cancelled.
                            throw cancelled;
                        } catch (Exception exception) {
                            // Any other failure also abandons just the current category with a
                            // warning.
                            holder.closeCursor();
                            ++holder.position;
                            holder.warnings.add(audio ? "部分音频暂时无法读取，可尝试手动添加" : "部分视频暂时无法读取，可尝试手动添加");
                        }
                    }

                    // Rechecked after the loop so that a close during the last row produces no
                    // batch.
                    if (holder.closed.get()) {
                        throw new OperationCanceledException();
                    }

                    // hasMore is true while position is below 2. Both access statuses are queried
                    // again at batch time, and the warnings list holds every warning gathered so
                    // far in this scan.
                    Map batch = MapsKt.mapOf(new Pair[]{new Pair("items", items), new Pair("scanId", holder.key), new Pair("hasMore", holder.position < 2), new Pair("audioAccess", handler.getAudioPermissionStatus()), new Pair("videoAccess", handler.getMediaPermissionStatus()), new Pair("warnings", CollectionsKt.toList(holder.warnings))});

                    // The batch is delivered on the main thread.
                    handler.mainHandler.post(new ScanTask(holder, dispatcher, batch));
                } catch (OperationCanceledException cancelled) {
                    // Errors are reported straight from this thread through the dispatcher,
                    // without posting to the main handler.
                    holder.closeCursor();
                    dispatcher.error(
                            "scan_cancelled",
                            "扫描已取消"
                    );
                } catch (Exception exception) {
                    holder.closeCursor();
                    dispatcher.error(
                            "scan_failed",
                            "无法读取本机媒体，请刷新或手动添加"
                    );
                }

                return;
            }
            case 1: {
                // Finishes the scan step and reports the batch, unless the scan was cancelled meanwhile.
                CursorHolder holder = (CursorHolder) this.state;
                boolean isClosing = false;
                MainThreadDispatcher dispatcher = (MainThreadDispatcher) this.callback;
                // The holder's loaded flag and current dispatcher are cleared before answering,
                // whichever outcome follows.
                holder.loaded = false;
                holder.currentDispatcher = null;
                // Checked again on the main thread because a close can happen after the batch was
                // built; the built batch is then discarded.
                if (holder.closed.get()) {
                    isClosing = true;
                }

                if (isClosing) {
                    dispatcher.error(
                            "scan_cancelled",
                            "扫描已取消"
                    );
                } else {
                    // For this kind, resolver holds the batch map.
                    dispatcher.success(this.resolver);
                }

                return;
            }
            case 2: {
                // Passes the prepared track's metadata on while the engine is still attached.
                PlaybackManager manager = (PlaybackManager) this.state;
                MethodChannel.Result result = (MethodChannel.Result) this.resolver;
                Map<String, Object> response = (Map<String, Object>) this.callback;
                // When the engine is detached, nothing is sent to result.
                if (manager.engineAttached) {
                    result.success(response);
                }
                return;
            }
            // Handles every kind other than 0, 1 and 2.
            default: {
                // Reports a failure to prepare the track while the engine is still attached.
                PlaybackManager manager = (PlaybackManager) this.state;
                MethodChannel.Result result = (MethodChannel.Result) this.resolver;
                Exception error = (Exception) this.callback;
                if (manager.engineAttached) {
                    String message = error.getMessage();
                    // A null exception message is replaced with a fixed message.
                    result.error("media_error", message != null ? message : "无法读取音轨", null);
                }
                return;
            }
        }
    }
}
