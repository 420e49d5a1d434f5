/*
 * Answers each call on the media channel through a MainThreadDispatcher and routes it: scans run
 * as ScanTask jobs on one single-thread executor, copies as CopyTask jobs on separate executors
 * for normal and preview copies, and opening builds a viewer chooser on the current activity. A
 * scan that needs permissions first asks the bound activity, parks its CursorHolder in
 * currentScan, and resumes from onRequestPermissionsResult. setActivityBinding must run before any
 * permission request or open, and release detaches it again. Each kind of copy is tracked by one
 * SpannableTask so only one runs per kind.
 */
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

import errors.Errors;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Handles the "rennera_media_scan" channel. It scans, opens and copies MediaStore audio and video
 * items. pendingScan is the scan the client can continue or cancel. currentScan is the scan
 * waiting on a permission result.
 */
public final class MediaChannelHandler implements MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener {
    private static final String SOURCE_CHANGED_MESSAGE = "文件已变化或不再存在，请刷新扫描列表";
    private static final int PERMISSION_REQUEST_CODE = 18509;
    public final Context context;
    public final boolean enabled;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each executor is single-threaded, so scans run one at a time in submission order, and scans,
     * copies and preview copies run independently of one another.
     */
    public final ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService copyExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService previewExecutor = Executors.newSingleThreadExecutor();
    /**
     * Non-null while a copy is tracked; startCopy rejects another one with copy_busy and the
     * cancel calls act on it.
     */
    public volatile SpannableTask copyTask;
    public volatile SpannableTask previewCopyTask;
    public ActivityPluginBinding activityBinding;
    public CursorHolder currentScan;
    public volatile CursorHolder pendingScan;
    /**
     * True while the system permission dialog is open for currentScan; another scan that needs
     * permissions then fails with scan_busy.
     */
    public boolean permissionPending;

    public MediaChannelHandler(Context context, BinaryMessenger messenger) {
        this.context = context;
        this.enabled = true;
        new MethodChannel(messenger, "rennera_media_scan").setMethodCallHandler(this);
    }

    // accepts only content://media/<volume>/(audio|video)/media/<id> without query or fragment
    public static Uri parseMediaUri(String raw) {
        // A null locator is rejected before parsing.
        if (raw == null) {
            throw new IllegalArgumentException();
        }
        Uri uri = Uri.parse(raw);
        List<String> segments = uri.getPathSegments();
        if (Intrinsics.areEqual(uri.getScheme(), "content")
                && Intrinsics.areEqual(uri.getAuthority(), "media")
                && segments.size() == 4) {
            String[] kinds = {"audio", "video"};
            LinkedHashSet<String> kindSet = new LinkedHashSet<>(MapsKt.mapCapacity(2));
            for (int index = 0; index < 2; index++) {
                kindSet.add(kinds[index]);
            }
            if (kindSet.contains(segments.get(1)) && Intrinsics.areEqual(segments.get(2), "media")) {
                // toLongOrNull yields null for a non-number, mapped to -1 and rejected; "-5"
                // parses but fails the >= 0 check, and a ?x=1 query or #f fragment makes the URI
                // fail as well.
                Long id = StringsKt.toLongOrNull(segments.get(3));
                if ((id != null ? id.longValue() : -1L) >= 0L
                        && uri.getQuery() == null
                        && uri.getFragment() == null) {
                    return uri;
                }
            }
        }
        // Every other shape goes to Errors.throwIllegalArgument; callers wrap parsing in catch
        // blocks that report a generic argument or open failure.
        Errors.throwIllegalArgument("Failed requirement.");
        return null;
    }

    /**
     * Moves the permission-result listener from the old binding to the new one, so only the
     * current binding delivers results. With no scan waiting on a dialog, permissionPending is
     * cleared so a dialog state left from an earlier activity cannot make later scans fail with
     * scan_busy.
     */
    public final void setActivityBinding(ActivityPluginBinding binding) {
        ActivityPluginBinding previousBinding = this.activityBinding;
        if (previousBinding != null) {
            previousBinding.removeRequestPermissionsResultListener(this);
        }
        this.activityBinding = binding;
        binding.addRequestPermissionsResultListener(this);
        if (this.currentScan == null) {
            this.permissionPending = false;
        }
    }

    /**
     * Cancels only the preview copy; copyTask is left running. The scan waiting for a permission
     * result is cancelled, which answers its caller with scan_cancelled. With keepPermissionUi
     * true, permissionPending stays set, so permission-needing scans keep failing with scan_busy
     * until a permission result arrives or setActivityBinding runs with no waiting scan.
     */
    public final void release(boolean keepPermissionUi) {
        SpannableTask currentPreview = previewCopyTask;
        if (currentPreview != null) {
            currentPreview.cancel();
        }
        ActivityPluginBinding previousBinding = activityBinding;
        if (previousBinding != null) {
            previousBinding.removeRequestPermissionsResultListener(this);
        }
        activityBinding = null;
        if (currentScan != null) cancelScan(currentScan);
        currentScan = null;
        if (!keepPermissionUi) permissionPending = false;
    }

    /**
     * Goes on with the scan that waited on the permission dialog, unless it was cancelled
     * meanwhile; the scan reads whatever access was granted.
     */
    @Override
    public final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes return false so other listeners still receive them.
        if (requestCode != PERMISSION_REQUEST_CODE) return false;
        CursorHolder holder = currentScan;
        // State is cleared before resuming, so a later scan can ask for permissions again.
        currentScan = null;
        permissionPending = false;
        if (holder != null && !holder.closed.get() && holder.currentDispatcher != null) {
            startScanTask(holder, holder.currentDispatcher);
        }
        return true;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every reply below, except notImplemented, goes through this dispatcher instead of
        // result.
        final MainThreadDispatcher dispatcher = new MainThreadDispatcher(this, result);
        if (!enabled) {
            dispatcher.error("scan_unavailable", "媒体扫描已关闭");
            return;
        }
        String method = call.method;
        if ("scan".equals(method)) {
            // Only an explicit true prompts for permissions; a missing or null argument scans with
            // the access already held.
            boolean requestPermission = Boolean.TRUE.equals(call.argument("requestPermission"));
            @SuppressWarnings("unchecked")
            List<String> excludedPaths = (List<String>)
                    (call.argument("excludedPaths") != null ? call.argument("excludedPaths") : EmptyList.INSTANCE);
            // One pending scan at a time: a new scan cancels the old one, which answers its
            // outstanding call with scan_cancelled.
            CursorHolder old = pendingScan;
            if (old != null) {
                cancelScan(old);
            }
            // Exclusions are canonicalized, and the app's own files and cache directories are
            // always added.
            CursorHolder capturedHolder = new CursorHolder(dispatcher, new ArrayList<>(normalizeSourceRoots(excludedPaths)));
            pendingScan = capturedHolder;

            String[] permissions = new String[0];
            if (requestPermission) {
                int sdkInt = Build.VERSION.SDK_INT;
                String audioPermission = sdkInt >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
                String[] requiredPermissions;
                // Below API 33 only the storage permission applies; if it is already granted
                // nothing is asked and the scan starts at once.
                if (sdkInt < 33) {
                    String audioStatus = getAudioPermissionStatus();
                    if ("full".equals(audioStatus)) requiredPermissions = new String[0];
                    else requiredPermissions = new String[]{audioPermission};
                } else {
                    // From API 33 audio and video are asked separately, and from API 34 the
                    // user-selected visual permission is added. Example: API 34 with audio granted
                    // and video denied yields [READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED];
                    // a "partial" media status is not full, so it is asked again.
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

            if (permissions.length == 0) {
                startScanTask(capturedHolder, dispatcher);
                return;
            }

            ActivityPluginBinding binding = activityBinding;
            Activity activity = binding != null ? binding.getActivity() : null;
            boolean activityReady = activity != null && !activity.isFinishing() && !activity.isDestroyed();
            // The dialog needs a live activity; the scan is withdrawn rather than left pending.
            if (!activityReady) {
                pendingScan = null;
                dispatcher.error("scan_activity", "请回到和鸣后开启媒体扫描");
                return;
            }

            // Only one permission dialog at a time.
            if (permissionPending) {
                pendingScan = null;
                dispatcher.error("scan_busy", "请先完成系统媒体权限选择");
                return;
            }

            // currentScan lets onRequestPermissionsResult find this holder, and scanNext rejects
            // it as busy until then.
            currentScan = capturedHolder;
            permissionPending = true;
            try {
                activity.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            } catch (Exception exception) {
                currentScan = null;
                permissionPending = false;
                capturedHolder.warnings.add("无法打开媒体授权，请检查系统权限设置");
                startScanTask(capturedHolder, dispatcher);
            }
        } else if ("scanNext".equals(method)) {
            // scanNext continues the same scan by id; a replaced, cancelled or unknown id fails
            // with scan_cancelled.
            CursorHolder holder = pendingScan;
            if (holder == null
                    || !Intrinsics.areEqual(holder.key, call.argument("scanId"))
                    || holder.closed.get()) {
                dispatcher.error("scan_cancelled", "扫描已结束，请刷新列表");
                return;
            }
            // loaded, set true by startScanTask, or a wait for the permission dialog makes an
            // overlapping request fail with scan_busy.
            if (holder.loaded || currentScan == holder) {
                dispatcher.error("scan_busy", "扫描正在进行");
                return;
            }
            startScanTask(holder, dispatcher);
        } else if ("openMedia".equals(method)) {
            Context context = this.context;
            ActivityPluginBinding binding = activityBinding;
            Activity activity = binding != null ? binding.getActivity() : null;
            boolean activityReady = activity != null && !activity.isFinishing() && !activity.isDestroyed();
            // The chooser is started from the activity, so a finishing or missing one fails early.
            if (!activityReady) {
                dispatcher.error("open_activity", "请回到和鸣后打开文件");
                return;
            }
            try {
                Uri uri = parseMediaUri((String) call.argument("locator"));
                // Segment 1 is audio or video, as parseMediaUri requires.
                String kind = uri.getPathSegments().get(1);
                // Throws SourceChangedException if the row is gone, reported as "source_changed".
                // The returned info is not used.
                queryFileInfo(uri, new CancellationSignal()); // query existence/stat
                String mime = context.getContentResolver().getType(uri);
                if (mime == null || !mime.startsWith(kind + "/")) mime = kind + "/*";
                // The read grant flag plus ClipData lets the receiving app open the content URI.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri("媒体文件", uri));
                // No handler for the intent means no app can play it, so no chooser is shown.
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    dispatcher.error("open_unavailable", "没有可打开此文件的播放器");
                    return;
                }
                Intent chooser = Intent.createChooser(intent, "用其他播放器打开");
                // The chooser is the intent actually launched, so it repeats the grant flag and
                // ClipData.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooser.setClipData(intent.getClipData());
                activity.startActivity(chooser);
                dispatcher.success(null);
            } catch (android.content.ActivityNotFoundException exception) {
                dispatcher.error("open_unavailable", "没有可打开此文件的播放器");
            } catch (SecurityException exception) {
                dispatcher.error("open_permission", "无法读取该媒体，请重新授权或刷新列表");
            } catch (SourceChangedException exception) {
                dispatcher.error("source_changed", SOURCE_CHANGED_MESSAGE);
            } catch (Exception exception) {
                dispatcher.error("open_failed", "无法打开该媒体，请刷新列表后重试");
            }
        } else if ("copyMedia".equals(method)) {
            startCopy(call, dispatcher, false);
        } else if ("copyPreviewMedia".equals(method)) {
            startCopy(call, dispatcher, true);
        } else if ("cancelCopy".equals(method)) {
            // Answers at once without waiting for the copy to stop.
            SpannableTask task = copyTask;
            if (task != null) {
                task.cancel();
            }
            dispatcher.success(null);
        } else if ("cancelPreviewCopy".equals(method)) {
            SpannableTask task = previewCopyTask;
            // With a task running the reply is not sent here; the dispatcher is queued on
            // task.text before cancelling.
            if (task == null) dispatcher.success(null);
            else {
                ((ArrayList) task.text).add(dispatcher);
                task.cancel();
            }
        } else if ("cancelScan".equals(method)) {
            String scanId = (String) call.argument("scanId");
            CursorHolder holder = pendingScan;
            // A null scanId cancels whichever scan is pending; a mismatched id is ignored, and the
            // call succeeds either way.
            if (holder != null && (scanId == null || Intrinsics.areEqual(holder.key, scanId))) {
                cancelScan(holder);
            }
            dispatcher.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Marks the holder busy and records the dispatcher so cancelScan can answer this call;
     * ScanTask then runs behind any earlier scan work on the single scan thread.
     */
    public final void startScanTask(CursorHolder holder, MainThreadDispatcher dispatcher) {
        holder.loaded = true;
        holder.currentDispatcher = dispatcher;
        scanExecutor.execute(new ScanTask(holder, this, dispatcher, 0));
    }

    /**
     * The closed flag and cancel signal are set first so running work can see the cancellation,
     * then the waiting call is answered and references dropped. Closing the cursor is queued on
     * the scan executor, so it runs on the same thread and after any ScanTask already queued
     * there.
     */
    public final void cancelScan(CursorHolder holder) {
        holder.closed.set(true);
        holder.cancelSignal.cancel();
        MainThreadDispatcher dispatcher = holder.currentDispatcher;
        if (dispatcher != null) dispatcher.error("scan_cancelled", "扫描已取消");
        holder.currentDispatcher = null;
        if (currentScan == holder) currentScan = null;
        if (pendingScan == holder) pendingScan = null;
        scanExecutor.execute(holder::closeCursor); // release the scan on the scan executor
    }

    /**
     * Validates all arguments on the calling thread before queuing, so bad input is answered with
     * copy_arguments and never reaches an executor.
     */
    public final void startCopy(
            MethodCall call, MainThreadDispatcher dispatcher, boolean preview) {
        SpannableTask running = preview ? previewCopyTask : copyTask;
        if (running != null) {
            dispatcher.error("copy_busy", preview ? "正在准备试听，请稍后重试" : "正在加入其他资源");
            return;
        }
        Number expectedSizeArgument = (Number) call.argument("expectedSize");
        // Channel numbers may arrive as Integer or Long, so they are widened through Number.
        Long expectedSize = expectedSizeArgument != null ? Long.valueOf(expectedSizeArgument.longValue()) : null;
        Number expectedModifiedArgument = (Number) call.argument("expectedModifiedMs");
        Long expectedModified = expectedModifiedArgument != null
                ? Long.valueOf(expectedModifiedArgument.longValue()) : null;
        File destination;
        Uri uri;
        try {
            uri = parseMediaUri((String) call.argument("uri"));
            if (preview && !Intrinsics.areEqual(uri.getPathSegments().get(1), "audio")) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            Object destinationPath = call.argument("destination");
            if (destinationPath == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            // Canonicalizing resolves .. and symbolic links before the root check:
            // <cache>/../files/a.mp3 becomes <files>/a.mp3, accepted for a normal copy and
            // rejected for a preview, which allows only the cache directory.
            destination = new File((String) destinationPath)
                    .getCanonicalFile();
            List<String> roots = preview
                    ? CollectionsKt.listOf(context.getCacheDir().getCanonicalPath())
                    : CollectionsKt.listOf(new String[]{context.getFilesDir().getCanonicalPath(),
                    context.getCacheDir().getCanonicalPath()});
            boolean safeDestination = false;
            for (String root : roots) {
                // Appending / stops a sibling such as <files>-old from matching and excludes the
                // root directory itself.
                if (destination.getPath().startsWith(root + "/")) {
                    safeDestination = true;
                    break;
                }
            }
            // Example: expectedSize 0 or expectedModifiedMs -1 rejects the call even with a valid
            // destination.
            if (!(safeDestination
                    && expectedSize != null && expectedSize > 0L
                    && expectedModified != null && expectedModified >= 0L)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        } catch (Exception exception) {
            dispatcher.error("copy_arguments", "媒体复制参数无效");
            return;
        }
        // The task is published in previewCopyTask or copyTask before execution, so a cancel
        // arriving right away already finds it.
        SpannableTask task = new SpannableTask();
        task.text = new ArrayList<>();
        task.spans = new AtomicBoolean(false);
        task.language = new CancellationSignal();
        task.url = new AtomicReference<>(null);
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

    /**
     * On API 30 and up the projection is _id, _display_name, _size, date_modified, duration,
     * relative_path, _data and the selection is _size > 0 AND is_pending = 0 AND is_trashed = 0;
     * below 29 only _size > 0 remains and relative_path is left out. Rows come newest first, with
     * _id breaking ties.
     */
    public final Cursor queryMedia(Uri uri, CancellationSignal signal) {
        String[] baseColumns = {"_id", "_display_name", "_size", "date_modified", "duration"};
        ArrayList<String> projection = new ArrayList<>(CollectionsKt.listOf(baseColumns));
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 29) {
            projection.add("relative_path");
        }
        projection.add("_data");
        String[] baseConditions = {"_size > 0"};
        ArrayList<String> conditions = new ArrayList<>(CollectionsKt.listOf(baseConditions));
        if (sdkInt >= 29) {
            conditions.add("is_pending = 0");
        }
        if (sdkInt >= 30) {
            conditions.add("is_trashed = 0");
        }
        return context.getContentResolver()
                .query(uri, projection.toArray(new String[0]),
                        CollectionsKt.joinToString(conditions, " AND ", "", "", -1, "...", null),
                        null, "date_added DESC, _id DESC", signal);
    }

    public final SourceStat queryFileInfo(Uri uri, CancellationSignal signal)
            throws SourceChangedException, IOException {
        Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{"_size", "date_modified"}, null, null, null, signal);
        // No cursor or no row means the item changed or vanished, so SourceChangedException is
        // thrown.
        if (cursor != null) {
            // try-with-resources closes the cursor on both the return and the fall-through to the
            // throw.
            try (Cursor rows = cursor) {
                if (rows.moveToFirst()) {
                    // date_modified is in seconds
                    long modifiedSeconds = rows.getLong(1);
                    // A negative modified value is clamped to 0 before converting to milliseconds:
                    // 12 becomes 12000, -3 becomes 0.
                    return new SourceStat(rows.getLong(0),
                            (modifiedSeconds < 0L ? 0L : modifiedSeconds) * 1000);
                }
            }
        }
        throw new SourceChangedException();
    }

    /**
     * Returns only "full" or "denied".
     */
    public final String getAudioPermissionStatus() {
        String permission = Build.VERSION.SDK_INT >= 33
                ? "android.permission.READ_MEDIA_AUDIO"
                : "android.permission.READ_EXTERNAL_STORAGE";
        return context.checkSelfPermission(permission) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED ? "full" : "denied";
    }

    /**
     * Returns "full", "partial" or "denied"; below API 33 it mirrors the audio status. Partial is
     * possible only from API 34, when access was granted to user-selected items only.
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

    /**
     * Adds the app's files and cache directories to the exclusions, then canonicalizes each and
     * trims trailing slashes: /storage/emulated/0/Music/../Podcasts becomes
     * /storage/emulated/0/Podcasts. A path that cannot be resolved is skipped silently.
     */
    private List<String> normalizeSourceRoots(List<String> excludedPaths) {
        List<String> result = new ArrayList<>();
        List<String> paths = new ArrayList<>(excludedPaths);
        paths.add(context.getFilesDir().getPath());
        paths.add(context.getCacheDir().getPath());
        for (String path : paths) {
            try {
                String root = StringsKt.trimEnd(new File(path)
                        .getCanonicalPath(), '/');
                if (root != null) result.add(root);
            } catch (Exception exception) {
            }
        }
        return result;
    }
}
