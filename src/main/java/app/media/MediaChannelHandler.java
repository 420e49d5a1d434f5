package app.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles the "rennera_media_scan" channel. It scans, opens and copies MediaStore audio and video
 * items. pendingScan is the scan the client can continue or cancel. currentScan is the scan
 * waiting on a permission result.
 */
public final class MediaChannelHandler implements s0.k_2 {
    private static final String SOURCE_CHANGED_MESSAGE = "文件已变化或不再存在，请刷新扫描列表";
    private static final int PERMISSION_REQUEST_CODE = 18509;
    public final Context context;
    public final boolean enabled;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each kind of work has its own single-thread executor. Scans run one at a time in order, and
     * a long copy never holds up a preview copy or a scan.
     */
    public final ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService copyExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService previewExecutor = Executors.newSingleThreadExecutor();
    /**
     * Non-null means a copy of that kind is queued or running, and startCopy refuses another.
     * These fields are read across threads, hence volatile.
     */
    public volatile SpannableTask copyTask;
    public volatile SpannableTask previewCopyTask;
    public p0.b_2 activityBinding;
    public CursorHolder currentScan;
    public volatile CursorHolder pendingScan;
    public boolean permissionPending;

    public MediaChannelHandler(Context context, s0.e_2 messenger) {
        this.context = context;
        this.enabled = true;
        new s0.g_2(messenger, "rennera_media_scan").b(this);
    }

    // accepts only content://media/<volume>/(audio|video)/media/<id> without query or fragment
    public static Uri parseMediaUri(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException();
        }
        Uri uri = Uri.parse(raw);
        List<String> segments = uri.getPathSegments();
        if (j1.h_2.a(uri.getScheme(), "content")
                && j1.h_2.a(uri.getAuthority(), "media")
                && segments.size() == 4) {
            String[] kinds = {"audio", "video"};
            LinkedHashSet<String> kindSet = new LinkedHashSet<>(z0.s_2.b(2));
            for (int index = 0; index < 2; index++) {
                kindSet.add(kinds[index]);
            }
            if (kindSet.contains(segments.get(1)) && j1.h_2.a(segments.get(2), "media")) {
                Long id = n1.l_2.N(segments.get(3));
                if ((id != null ? id.longValue() : -1L) >= 0L
                        && uri.getQuery() == null
                        && uri.getFragment() == null) {
                    return uri;
                }
            }
        }
        e.g_2.b("Failed requirement.");
        return null;
    }

    public final void setActivityBinding(p0.b_2 binding) {
        // Leaves the old binding before joining the new one, so the handler is never added to two
        // bindings.
        p0.b_2 previousBinding = this.activityBinding;
        if (previousBinding != null) {
            ((i0.e_2) previousBinding).b.remove(this);
        }
        this.activityBinding = binding;
        ((i0.e_2) binding).b.add(this);
        // With no scan waiting on a result, a leftover permission flag would make every later scan
        // fail with "scan_busy".
        if (this.currentScan == null) {
            this.permissionPending = false;
        }
    }

    /**
     * Cancels the preview copy and any scan waiting on permission; the regular copy keeps running.
     * keepPermissionUi keeps permissionPending set, so new permission requests are refused.
     */
    public final void release(boolean keepPermissionUi) {
        SpannableTask currentPreview = previewCopyTask;
        if (currentPreview != null) {
            currentPreview.cancel2();
        }
        p0.b_2 previousBinding = activityBinding;
        if (previousBinding != null) {
            ((i0.e_2) previousBinding).b.remove(this);
        }
        activityBinding = null;
        if (currentScan != null) cancelScan(currentScan);
        currentScan = null;
        if (!keepPermissionUi) permissionPending = false;
    }

    @Override
    public final void s(e0.a_2 call, f0.m_2 result) {
        final MainThreadDispatcher dispatcher = new MainThreadDispatcher(this, result);
        if (!enabled) {
            dispatcher.error("scan_unavailable", "媒体扫描已关闭");
            return;
        }
        String method = (String) call.c;
        if ("scan".equals(method)) {
            // Only an explicit true asks for permissions. Otherwise the scan uses whatever is
            // already granted.
            boolean requestPermission = Boolean.TRUE.equals(call.x("requestPermission"));
            @SuppressWarnings("unchecked")
            List<String> excludedPaths = (List<String>)
                    (call.x("excludedPaths") != null ? call.x("excludedPaths") : z0.p_2.b);
            // A new scan cancels the previous one, and any call still waiting on it gets
            // "scan_cancelled".
            CursorHolder old = pendingScan;
            if (old != null) {
                cancelScan(old);
            }
            // The app's own files and cache directories are always added to the excluded roots.
            CursorHolder capturedHolder = new CursorHolder(dispatcher, normalizeSourceRoots(excludedPaths));
            pendingScan = capturedHolder;

            String[] permissions = new String[0];
            if (requestPermission) {
                int sdkInt = Build.VERSION.SDK_INT;
                // Below API 33 audio and video share READ_EXTERNAL_STORAGE, so one permission
                // covers both. From 33 each is asked only if not fully granted. On 34+ the
                // user-selected permission goes with video so partial access can be granted.
                String audioPermission = sdkInt >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
                String[] requiredPermissions;
                if (sdkInt < 33) {
                    String audioStatus = getAudioPermissionStatus();
                    if ("full".equals(audioStatus)) requiredPermissions = new String[0];
                    else requiredPermissions = new String[]{audioPermission};
                } else {
                    List<String> permissionList = new ArrayList<>();
                    String audioStatus = getAudioPermissionStatus();
                    if (!"full".equals(audioStatus)) permissionList.add(audioPermission);
                    String mediaStatus = getMediaPermissionStatus();
                    if (!"full".equals(mediaStatus)) {
                        permissionList.add("android.permission.READ_MEDIA_VIDEO");
                        if (sdkInt >= 34) {
                            permissionList.add("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
                        }
                    }
                    requiredPermissions = permissionList.toArray(permissions);
                }
                permissions = requiredPermissions;
            }

            // An empty list means no request was asked for or everything is granted, so scan at
            // once.
            if (permissions.length == 0) {
                startScanTask(capturedHolder, dispatcher);
                return;
            }

            // The dialog needs a live activity. Without one the holder is dropped and the call
            // fails instead of scanning.
            p0.b_2 binding = activityBinding;
            Activity activity = binding != null ? ((i0.e_2) binding).a : null;
            boolean activityReady = activity != null && !activity.isFinishing() && !activity.isDestroyed();
            if (!activityReady) {
                pendingScan = null;
                dispatcher.error("scan_activity", "请回到和鸣后开启媒体扫描");
                return;
            }

            // Only one permission dialog at a time; a second scan is refused and its holder
            // dropped.
            if (permissionPending) {
                pendingScan = null;
                dispatcher.error("scan_busy", "请先完成系统媒体权限选择");
                return;
            }

            // Marks this holder as the one awaiting the permission result.
            currentScan = capturedHolder;
            permissionPending = true;
            try {
                activity.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            } catch (Exception exception) {
                currentScan = null;
                permissionPending = false;
                capturedHolder.observers.add("无法打开媒体授权，请检查系统权限设置");
                startScanTask(capturedHolder, dispatcher);
            }
        } else if ("scanNext".equals(method)) {
            CursorHolder holder = pendingScan;
            // Only the live pendingScan with the same scanId, not closed, can be continued.
            if (holder == null
                    || !j1.h_2.a(holder.key, call.x("scanId"))
                    || holder.closed.get()) {
                dispatcher.error("scan_cancelled", "扫描已结束，请刷新列表");
                return;
            }
            // Refuses a holder already marked loaded or awaiting permission, so batches never run
            // in parallel.
            if (holder.loaded || currentScan == holder) {
                dispatcher.error("scan_busy", "扫描正在进行");
                return;
            }
            startScanTask(holder, dispatcher);
        } else if ("openMedia".equals(method)) {
            Context context = this.context;
            p0.b_2 binding = activityBinding;
            Activity activity = binding != null ? ((i0.e_2) binding).a : null;
            boolean activityReady = activity != null && !activity.isFinishing() && !activity.isDestroyed();
            if (!activityReady) {
                dispatcher.error("open_activity", "请回到和鸣后打开文件");
                return;
            }
            try {
                Uri uri = parseMediaUri((String) call.x("locator"));
                String kind = uri.getPathSegments().get(1);
                // Throws CopyCancelledException if the row is gone, reported as "source_changed".
                // The returned info is not used.
                queryFileInfo(uri, new CancellationSignal()); // query existence/stat
                String mime = context.getContentResolver().getType(uri);
                if (mime == null || !mime.startsWith(kind + "/")) mime = kind + "/*";
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri("媒体文件", uri));
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    dispatcher.error("open_unavailable", "没有可打开此文件的播放器");
                    return;
                }
                Intent chooser = Intent.createChooser(intent, "用其他播放器打开");
                // Flag and ClipData are repeated on the chooser so the read grant reaches
                // whichever app is picked.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooser.setClipData(intent.getClipData());
                activity.startActivity(chooser);
                dispatcher.success(null);
            } catch (android.content.ActivityNotFoundException exception) {
                dispatcher.error("open_unavailable", "没有可打开此文件的播放器");
            } catch (SecurityException exception) {
                dispatcher.error("open_permission", "无法读取该媒体，请重新授权或刷新列表");
            } catch (CopyCancelledException exception) {
                dispatcher.error("source_changed", SOURCE_CHANGED_MESSAGE);
            } catch (Exception exception) {
                dispatcher.error("open_failed", "无法打开该媒体，请刷新列表后重试");
            }
        } else if ("copyMedia".equals(method)) {
            startCopy(call, dispatcher, false);
        } else if ("copyPreviewMedia".equals(method)) {
            startCopy(call, dispatcher, true);
        } else if ("cancelCopy".equals(method)) {
            // Replies success at once even when no copy is running.
            SpannableTask task = copyTask;
            if (task != null) {
                task.cancel2();
            }
            dispatcher.success(null);
        } else if ("cancelPreviewCopy".equals(method)) {
            SpannableTask task = previewCopyTask;
            if (task == null) dispatcher.success(null);
            else {
                ((ArrayList) task.text).add(dispatcher);
                task.cancel2();
            }
        } else if ("cancelScan".equals(method)) {
            String scanId = (String) call.x("scanId");
            CursorHolder holder = pendingScan;
            // A null scanId cancels whatever scan is pending. A different id is ignored but still
            // reports success.
            if (holder != null && (scanId == null || j1.h_2.a(holder.key, scanId))) {
                cancelScan(holder);
            }
            dispatcher.success(null);
        } else {
            result.b();
        }
    }

    public final void startScanTask(CursorHolder holder, MainThreadDispatcher dispatcher) {
        // Set before queuing so cancelScan can fail this call and scanNext refuses a parallel
        // batch.
        holder.loaded = true;
        holder.currentDispatcher = dispatcher;
        scanExecutor.execute(new ScanTask(holder, this, dispatcher, 0));
    }

    public final void cancelScan(CursorHolder holder) {
        // Closing and cancelling the signal first aborts a running query. The waiting call is
        // failed once and cleared so it is never answered twice. Closing on the single scan thread
        // runs after any task already queued there.
        holder.closed.set(true);
        holder.cancelSignal.cancel();
        MainThreadDispatcher dispatcher = holder.currentDispatcher;
        if (dispatcher != null) dispatcher.error("scan_cancelled", "扫描已取消");
        holder.currentDispatcher = null;
        if (currentScan == holder) currentScan = null;
        if (pendingScan == holder) pendingScan = null;
        scanExecutor.execute(holder::close); // release the scan on the scan executor
    }

    public final void startCopy(
            e0.a_2 call, MainThreadDispatcher dispatcher, boolean preview) {
        // One copy of each kind at a time; regular and preview copies do not block each other.
        SpannableTask running = preview ? previewCopyTask : copyTask;
        if (running != null) {
            dispatcher.error("copy_busy", preview ? "正在准备试听，请稍后重试" : "正在加入其他资源");
            return;
        }
        Number expectedSizeArgument = (Number) call.x("expectedSize");
        Long expectedSize = expectedSizeArgument != null ? Long.valueOf(expectedSizeArgument.longValue()) : null;
        Number expectedModifiedArgument = (Number) call.x("expectedModifiedMs");
        Long expectedModified = expectedModifiedArgument != null
                ? Long.valueOf(expectedModifiedArgument.longValue()) : null;
        File destination;
        Uri uri;
        try {
            uri = parseMediaUri((String) call.x("uri"));
            // Preview copies accept only audio URIs.
            if (preview && !j1.h_2.a(uri.getPathSegments().get(1), "audio")) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            Object destinationPath = call.x("destination");
            if (destinationPath == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            // Canonical form resolves ".." and symlinks before the prefix check.
            destination = new File((String) destinationPath)
                    .getCanonicalFile();
            // Preview copies may write only under the cache dir; regular copies under files or
            // cache.
            List<String> roots = preview
                    ? z0.f_2.a(context.getCacheDir().getCanonicalPath())
                    : z0.i_2.b(new String[]{context.getFilesDir().getCanonicalPath(),
                    context.getCacheDir().getCanonicalPath()});
            boolean safeDestination = false;
            for (String root : roots) {
                // The trailing "/" makes the root itself and siblings like "<root>2" not match;
                // the destination must lie strictly inside a root.
                if (destination.getPath().startsWith(root + "/")) {
                    safeDestination = true;
                    break;
                }
            }
            // Any thrown exception, including from canonicalisation, is reported as
            // "copy_arguments" just like a failed check.
            if (!(safeDestination
                    && expectedSize != null && expectedSize > 0L
                    && expectedModified != null && expectedModified >= 0L)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        } catch (Exception exception) {
            dispatcher.error("copy_arguments", "媒体复制参数无效");
            return;
        }
        SpannableTask task = new SpannableTask();
        task.text = new ArrayList<>();
        task.spans = new AtomicBoolean(false);
        task.language = new CancellationSignal();
        task.url = new AtomicReference<>(null);
        // Published before execute so a cancel arriving right after finds the task.
        if (preview) previewCopyTask = task;
        else copyTask = task;
        (preview ? previewExecutor : copyExecutor).execute(new CopyTask(preview,
                task,
                this,
                uri,
                expectedSize,
                expectedModified,
                destination, dispatcher));
    }

    public final Cursor queryMedia(Uri uri, CancellationSignal signal) {
        String[] baseColumns = {"_id", "_display_name", "_size", "date_modified", "duration"};
        ArrayList<String> projection = new ArrayList<>(new e.e_2(1, baseColumns));
        int sdkInt = Build.VERSION.SDK_INT;
        // relative_path exists from API 29, is_pending from 29, is_trashed from 30, so each is
        // used only there.
        if (sdkInt >= 29) {
            projection.add("relative_path");
        }
        projection.add("_data");
        String[] baseConditions = {"_size > 0"};
        ArrayList<String> conditions = new ArrayList<>(new e.e_2(1, baseConditions));
        if (sdkInt >= 29) {
            conditions.add("is_pending = 0");
        }
        if (sdkInt >= 30) {
            conditions.add("is_trashed = 0");
        }
        return context.getContentResolver()
                .query(uri, projection.toArray(new String[0]),
                        z0.h_2.d(conditions, " AND ", null, null, null, 62),
                        null, "date_added DESC, _id DESC", signal);
    }

    public final MediaFileInfo queryFileInfo(Uri uri, CancellationSignal signal)
            throws CopyCancelledException, IOException {
        Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{"_size", "date_modified"}, null, null, null, signal);
        // No cursor or no row means the item changed or vanished, so CopyCancelledException is
        // thrown.
        if (cursor != null) {
            try (Cursor rows = cursor) {
                if (rows.moveToFirst()) {
                    // date_modified is in seconds
                    long modifiedSeconds = rows.getLong(1);
                    // Negative values clamp to 0. Seconds become ms, e.g. 1234 s → 1234000 ms.
                    return new MediaFileInfo(rows.getLong(0),
                            (modifiedSeconds < 0L ? 0L : modifiedSeconds) * 1000);
                }
            }
        }
        throw new CopyCancelledException();
    }

    /**
     * Returns only "full" or "denied"; 0 is PERMISSION_GRANTED.
     */
    public final String getAudioPermissionStatus() {
        String permission = Build.VERSION.SDK_INT >= 33
                ? "android.permission.READ_MEDIA_AUDIO"
                : "android.permission.READ_EXTERNAL_STORAGE";
        return context.checkSelfPermission(permission) ==
                0 ? "full" : "denied";
    }

    /**
     * Returns "full", "partial" (API 34+ user-selected media) or "denied". Below 33 it follows
     * audio, since both use one permission.
     */
    public final String getMediaPermissionStatus() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < 33) return getAudioPermissionStatus();
        if (context.checkSelfPermission("android.permission.READ_MEDIA_VIDEO")
                ==
                android.content.pm.PackageManager.PERMISSION_GRANTED) return "full";
        if (sdkInt >= 34 && context.checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                ==
                android.content.pm.PackageManager.PERMISSION_GRANTED) return "partial";
        return "denied";
    }

    private List<String> normalizeSourceRoots(List<String> excludedPaths) {
        List<String> result = new ArrayList<>();
        List<String> paths = new ArrayList<>(excludedPaths);
        paths.add(context.getFilesDir().getPath());
        paths.add(context.getCacheDir().getPath());
        for (String path : paths) {
            // Paths that cannot be canonicalised are skipped silently.
            try {
                String root = n1.e_2.X(new File(path)
                        .getCanonicalPath(), '/');
                if (root != null) result.add(root);
            } catch (Exception exception) {
            }
        }
        return result;
    }
}
