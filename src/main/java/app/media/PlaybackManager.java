/*
 * Bridges a Flutter method channel to Android audio services: it answers channel calls, starts a
 * foreground playback service while playback is active, and holds either a playback or a preview
 * audio-focus request. Focus logic relies on counters (focusToken, outputToken, focusVersion,
 * previewToken, playbackEpoch) that are bumped on every state change; callbacks and delayed
 * retries capture them and compare against the live values. Native output preparation samples the
 * system's active playback configurations every 100 ms on the main handler to pick out the app's
 * own player before focus counts as clear. inspectMedia and extractAudio calls go to a
 * single-thread executor, and the static convertToWav and probeMediaInfo decode or probe a file's
 * first audio track.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.rennera.rennera_platform.RenneraPlaybackService;
import app.rennera.util.AndroidUtils;

import errors.Errors;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

/**
 * Registered as a plugin, a channel handler and an activity-aware component; channel calls and the
 * focus, device and playback callbacks registered with mainHandler arrive on the main thread,
 * which setPlaybackActive checks explicitly.
 */
public final class PlaybackManager implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    public MethodChannel methodChannel;
    public Context context;
    public AudioManager audioManager;
    public MediaChannelHandler channelHandler;
    public AudioFocusRequest focusRequest;
    public AudioFocusRequest previewFocusRequest;
    /**
     * Main-looper handler used for system callbacks, event dispatch and delayed retries;
     * cancelling a retry means removing pendingRetry from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so inspectMedia and extractAudio requests run one after another and off
     * the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True between setPlaybackActive(true) and stopPlaybackService; most focus paths return early
     * while it is false.
     */
    public boolean playbackActive;
    /**
     * Incremented on each playback focus request, refusal, resume and release; listeners and
     * retries capture it and later compare it with this field.
     */
    public int focusToken;
    /**
     * Preview counterpart of focusToken, bumped by each preview request and each
     * releasePreviewFocus.
     */
    public int previewToken;
    /**
     * Bumped on a preview grant and on every release; dispatchPreviewEvent passes it along with
     * previewToken.
     */
    public int previewVersion;
    public boolean engineAttached;
    /**
     * Identifies the current native output preparation; beginNativeOutputPreparation returns it,
     * and only a matching token may finish the preparation.
     */
    public int outputToken;
    public boolean outputReady;
    public boolean outputPreparing;
    /**
     * Focus token and version captured when preparation begins; if either differs when it ends or
     * while sampling, the preparation is dropped.
     */
    public int preparedFocusToken;
    public int preparedFocusVersion;
    /**
     * Advanced on the inactive-to-active transition and on every stop, so values captured under an
     * earlier playback session no longer match.
     */
    public int playbackEpoch;
    /**
     * Checked by resumeFocusIfClear and retryFocusGain; cleared on release, resume and abandon.
     */
    public boolean focusActive;
    /**
     * Set by abandonFocus; while set, scheduleDuckRetry does nothing.
     */
    public boolean focusLost;
    /**
     * Bumped on each playback focus grant and each forced loss, so preparations and retries begun
     * under an older focus state can tell.
     */
    public int focusVersion;
    /**
     * Last known playback focus state; only AUDIOFOCUS_GAIN and AUDIOFOCUS_LOSS let output
     * preparation proceed.
     */
    public int focusState = AudioManager.AUDIOFOCUS_GAIN;
    public int previewFocusState = AudioManager.AUDIOFOCUS_GAIN;
    /**
     * Blocks scheduleDuckRetry while set; cancelPendingRetry and resumeFocusIfClear clear it.
     */
    public boolean gainDeferred;

    public final PlaybackCallback playbackCallback = new PlaybackCallback(this);
    /**
     * Playback configuration accepted as this app's own output; it is subtracted from the active
     * set when deciding whether other players are still sounding.
     */
    public AudioPlaybackConfiguration focusedConfiguration;
    /**
     * Active configurations captured when preparation began; null whenever no preparation is in a
     * valid state.
     */
    public Set<?> preparationSnapshot;
    /**
     * Snapshot minus the previously focused configuration: the other players a LOSS preparation
     * expects to find unchanged.
     */
    public Set<?> pendingConfigurations;
    /**
     * Marks that a retry to regain focus is wanted; scheduleDuckRetry posts one only while it is
     * set.
     */
    public boolean resumePending;
    /**
     * activeConfigurations returns null unless this is true.
     */
    public boolean callbacksRegistered;
    /**
     * Focused configuration as it stood when preparation began, excluded from later comparisons so
     * the app's previous player is not mistaken for another app.
     */
    public AudioPlaybackConfiguration preparingConfiguration;
    public final NoisyReceiver noisyReceiver = new NoisyReceiver(this);
    public final DeviceCallback deviceCallback = new DeviceCallback(this);
    /**
     * Ids of the output devices present when the engine attached.
     */
    public Set<?> deviceIds = EmptySet.INSTANCE;
    /**
     * The one delayed focus retry that may be queued; null when none is.
     */
    public Runnable pendingRetry;
    /**
     * Acquired at attach and released at detach.
     */
    public WifiManager.MulticastLock multicastLock;
    /**
     * Points at the flag handed to the latest extractAudio task; cancelMediaExtraction sets
     * whichever flag it currently holds.
     */
    public volatile AtomicBoolean cancelFlag = new AtomicBoolean(false);

    /**
     * Sets up the channel, audio manager, multicast lock, noisy-audio receiver and the device and
     * playback callbacks; onDetachedFromEngine undoes each of these.
     */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        BinaryMessenger binaryMessenger = binding.getBinaryMessenger();
        Context context = binding.getApplicationContext();

        this.context = context;
        channelHandler = new MediaChannelHandler(context, binaryMessenger);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        methodChannel = new MethodChannel(binaryMessenger, "rennera_platform");
        methodChannel.setMethodCallHandler(this);
        engineAttached = true;
        multicastLock =
                ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                        .createMulticastLock("rennera-discovery");
        // Without reference counting, the single release at detach frees the lock however many
        // times it was acquired.
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // The flag-taking overload is used from API 33; RECEIVER_NOT_EXPORTED keeps other apps
        // from sending to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(noisyReceiver, filter);
        }

        // Fills deviceIds with the ids of the output devices present at attach time.
        AudioDeviceInfo[] outputDevices =
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        ArrayList<Integer> deviceIdList =
                new ArrayList<>(outputDevices.length);
        for (AudioDeviceInfo device : outputDevices) {
            deviceIdList.add(device.getId());
        }
        deviceIds = CollectionsKt.toSet(deviceIdList);
        audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler);
        // A registration failure is swallowed; callbacksRegistered stays false, so
        // activeConfigurations returns null and the focus logic treats the active set as unknown
        // rather than empty.
        try {
            audioManager.registerAudioPlaybackCallback(playbackCallback, mainHandler);
            callbacksRegistered = true;
        } catch (Exception ignored) {
        }
        // Lets the playback service reach this instance on a stop request; detach clears it only
        // if it still points here.
        RenneraPlaybackService.stopCallback = new StopRequestNotifier(this);
    }

    /**
     * Dispatches on the method name; every branch answers result exactly once, some later through
     * the executor, a posted runnable or retryOutputCheck.
     */
    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        switch (call.method) {
            case "initialize" -> result.success(null);
            case "updateMediaPlayback" -> {
                // Anything other than a map is rejected with a media_status error.
                Map<?, ?> status =
                        call.arguments instanceof Map<?, ?> ? (Map<?, ?>) call.arguments : null;
                if (status == null) {
                    result.error("media_status", "播放状态参数无效", null);
                    return;
                }
                try {
                    AndroidUtils.updatePlaybackState(status);
                    result.success(null);
                } catch (Exception error) {
                    String message = error.getMessage();
                    // Falls back to a fixed message when the exception carries none.
                    result.error("media_status", message == null ? "无法更新播放状态" : message, null);
                }
            }
            case "setPlaybackActive" -> {
                // Anything but Boolean true, including a missing argument, is treated as a stop
                // request.
                if (!Intrinsics.areEqual(call.argument("active"), true)) {
                    stopPlaybackService();
                    result.success(null);
                    return;
                }
                // Playback takes over from preview, so the preview focus is dropped first.
                releasePreviewFocus();
                // The epoch only advances on the inactive-to-active transition, so repeated
                // activations share one epoch.
                if (!playbackActive) {
                    playbackActive = true;
                    playbackEpoch++;
                }
                int epoch = playbackEpoch;
                Context context = this.context;
                if (context == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
                }
                // Holds the channel result with the epoch; it is invoked at once when the service
                // already runs for its current epoch, and is otherwise stored in the registry
                // under a request id.
                PlaybackErrorCallback fail =
                        new PlaybackErrorCallback(epoch, this, result);
                // The service's static fields below are read and written without locks, so this
                // must run on the main looper.
                if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                    Errors.throwIllegalState("Check failed.");
                    return;
                }
                // The service is already running for its current epoch, so nothing is started and
                // the callback completes with null.
                boolean current = RenneraPlaybackService.active
                        && RenneraPlaybackService.current != null
                        && RenneraPlaybackService.current.epoch
                                == RenneraPlaybackService.currentEpoch;
                if (current) {
                    fail.invoke(null);
                    return;
                }
                // If a start request for the current service epoch is still waiting in the
                // registry, no second startForegroundService is sent; the new request only joins
                // the registry.
                Collection<PendingStart> pending = RenneraPlaybackService.registry.values();
                boolean queued = false;
                if (RenneraPlaybackService.active) {
                    if (pending != null && !pending.isEmpty()) {
                        for (PendingStart entry : pending) {
                            if (entry.epoch == RenneraPlaybackService.currentEpoch) {
                                queued = true;
                                break;
                            }
                        }
                    }
                }
                // A fresh service activation gets a new service epoch; while already active the
                // existing epoch is reused.
                if (!RenneraPlaybackService.active) {
                    RenneraPlaybackService.active = true;
                    RenneraPlaybackService.currentEpoch += 1L;
                }
                final long serviceEpoch = RenneraPlaybackService.currentEpoch;
                // Each request takes the next sequence number, so its registry entry and its
                // delayed runnable share one id.
                int requestId = RenneraPlaybackService.sequence + 1;
                RenneraPlaybackService.sequence = requestId;
                RenneraPlaybackService.registry
                        .put(requestId, new PendingStart(serviceEpoch, fail));
                try {
                    if (!queued) {
                        Intent intent =
                                new Intent(context, RenneraPlaybackService.class)
                                        .putExtra("playback_epoch", serviceEpoch);
                        context.startForegroundService(intent);
                    }
                    // Posted 5 seconds later whether or not a start was sent; the runnable gets
                    // the request id and epoch of its registry entry.
                    RenneraPlaybackService.mainHandler.postDelayed(
                            new ServiceStartRunnable(requestId, serviceEpoch, context),
                            5_000L);
                } catch (Exception error) {
                    // Any exception from starting or posting is handed to AndroidUtils.failSession
                    // with this epoch.
                    AndroidUtils.failSession(serviceEpoch, error);
                }
            }
            case "acquireAudioFocus" -> result.success(acquireAudioFocus());
            case "acquirePreviewAudioFocus" -> {
                boolean acquired = false;
                // Preview focus is only tried while attached, with playback inactive and no
                // playback focus request; otherwise the reply is false.
                if (engineAttached && !playbackActive && focusRequest == null) {
                    // An existing preview grant still at GAIN is reused instead of being requested
                    // again.
                    if (previewFocusRequest != null && previewFocusState == AudioManager.AUDIOFOCUS_GAIN) {
                        acquired = true;
                    } else {
                        releasePreviewFocus();
                        // The listener captures this token, letting later focus changes be matched
                        // to this particular request.
                        final int expectedPreviewToken = ++previewToken;
                        // Unlike playback focus, preview is built with
                        // setWillPauseWhenDucked(true), and its listener gets 1 where
                        // acquireAudioFocus passes 0.
                        previewFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build())
                                .setAcceptsDelayedFocusGain(false)
                                .setWillPauseWhenDucked(true)
                                .setOnAudioFocusChangeListener(new AudioFocusListener(this, expectedPreviewToken, 1), mainHandler)
                                .build();
                        try {
                            AudioManager audioManager = this.audioManager;
                            if (audioManager == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("audio");
                                throw null;
                            }
                            acquired = audioManager.requestAudioFocus(previewFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                        } catch (RuntimeException error) {
                            acquired = false;
                        }
                        if (!acquired) {
                            // releasePreviewFocus clears the refused request and bumps the preview
                            // token and version.
                            releasePreviewFocus();
                        } else {
                            previewFocusState = AudioManager.AUDIOFOCUS_GAIN;
                            previewVersion++;
                            dispatchPreviewEvent("previewFocusGained");
                        }
                    }
                }
                result.success(acquired);
            }
            case "releasePreviewAudioFocus" -> {
                releasePreviewFocus();
                result.success(null);
            }
            case "beginNativeOutputPreparation" -> {
                // Starts a preparation: any queued retry is dropped, and the old focused
                // configuration moves to preparingConfiguration so later checks exclude the app's
                // previous player.
                cancelPendingRetry();
                outputToken++;
                AudioPlaybackConfiguration existingFocus = focusedConfiguration;
                preparingConfiguration = existingFocus;
                focusedConfiguration = null;
                outputReady = false;
                outputPreparing = true;
                preparedFocusToken = focusToken;
                preparedFocusVersion = focusVersion;
                // A snapshot is taken only while playing with focus at GAIN or LOSS; otherwise it
                // stays null and endNativeOutputPreparation drops the preparation.
                preparationSnapshot = playbackActive
                    && (focusState == AudioManager.AUDIOFOCUS_GAIN
                        || focusState == AudioManager.AUDIOFOCUS_LOSS)
                    ? activeConfigurations()
                    : null;
                // Expected other players are the snapshot minus the old focused one, e.g. snapshot
                // {A, B} with focused A gives {B}.
                pendingConfigurations = preparationSnapshot == null
                    || existingFocus == null
                    ? preparationSnapshot
                    : SetsKt.minus(preparationSnapshot, existingFocus);
                // With focus lost and other players besides the old focused one present, a resume
                // is marked pending for scheduleDuckRetry.
                if (focusState == AudioManager.AUDIOFOCUS_LOSS
                        && existingFocus != null
                        && pendingConfigurations != null
                        && !pendingConfigurations.isEmpty()) {
                    resumePending = true;
                }
                result.success(outputToken);
            }
            case "endNativeOutputPreparation" -> {
                final Number tokenArg = (Number) call.argument("token");
                // A missing token argument means the current preparation.
                final int token = tokenArg == null ? outputToken : tokenArg.intValue();
                Object successArg = call.argument("success");
                final boolean success = Intrinsics.areEqual(successArg, true);
                final Set<?> snapshot = preparationSnapshot;
                // outputReady follows only the current preparation's outcome, and only while
                // playing.
                if (token == outputToken) {
                    outputReady = success && playbackActive;
                }
                // A stale token, failed preparation, missing snapshot, stopped playback or focus
                // changed since begin ends here; only the current preparation clears its state.
                if (token != outputToken || !success || snapshot == null || !playbackActive
                        || preparedFocusToken != focusToken || preparedFocusVersion != focusVersion
                        || (focusState != AudioManager.AUDIOFOCUS_GAIN
                            && focusState != AudioManager.AUDIOFOCUS_LOSS)) {
                    if (token == outputToken) {
                        preparationSnapshot = null;
                        outputPreparing = false;
                        // With preparation over, the duck retry is re-evaluated against the live
                        // configurations.
                        scheduleDuckRetry(activeConfigurations());
                    }
                    result.success(null);
                    return;
                }
                // State captured at this point; every later sample compares it against the live
                // fields.
                final int preparedToken = preparedFocusToken;
                final int preparedVersion = preparedFocusVersion;
                final int preparedFocusState = focusState;
                final Set<?> expectedConfigurations = pendingConfigurations == null
                    ? EmptySet.INSTANCE
                    : pendingConfigurations;
                final AudioPlaybackConfiguration excludedConfiguration = preparingConfiguration;
                // Mutable holders shared by the delayed re-invocations of retryOutputCheck: the
                // last candidate seen, how many consecutive samples showed it, and the total
                // attempt count.
                final Ref.ObjectRef<AudioPlaybackConfiguration> lastConfiguration = new Ref.ObjectRef<>();
                final Ref.IntRef stableSamples = new Ref.IntRef();
                final Ref.IntRef attempts = new Ref.IntRef();
                // The channel result is answered inside retryOutputCheck, possibly after several
                // 100 ms delays.
                retryOutputCheck(this, token, preparedToken, preparedVersion, preparedFocusState, result, snapshot, expectedConfigurations, lastConfiguration, stableSamples, attempts, excludedConfiguration);
            }
            case "releaseAudioFocus" -> {
                // Clears all playback focus state; bumping both tokens leaves any in-flight
                // preparation check or focus retry with stale values.
                cancelPendingRetry();
                focusToken++;
                outputToken++;
                preparationSnapshot = null;
                pendingConfigurations = null;
                preparingConfiguration = null;
                outputReady = false;
                outputPreparing = false;
                focusedConfiguration = null;
                resumePending = false;
                focusLost = false;
                focusActive = false;
                AudioFocusRequest request = focusRequest;
                focusRequest = null;
                // Reset to GAIN so the next request starts from the default state.
                focusState = AudioManager.AUDIOFOCUS_GAIN;
                if (request != null) {
                    AudioManager audioManager = this.audioManager;
                    if (audioManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("audio");
                        throw null;
                    }
                    audioManager.abandonAudioFocusRequest(request);
                }
                stopPlaybackService();
                result.success(null);
            }
            case "resumeLocalAudioFocus" -> {
                // Only while playing: drops the current request and asks for a new one through
                // acquireAudioFocus, replying with whether it was granted.
                if (!playbackActive) {
                    result.success(false);
                    return;
                }
                cancelPendingRetry();
                focusActive = false;
                focusLost = false;
                // Together with the bump in acquireAudioFocus this moves the token past the value
                // the old request's listener captured.
                focusToken++;
                AudioFocusRequest request = focusRequest;
                if (request != null) {
                    AudioManager audioManager = this.audioManager;
                    if (audioManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("audio");
                        throw null;
                    }
                    audioManager.abandonAudioFocusRequest(request);
                }
                // Must be null before acquireAudioFocus, which otherwise returns true without
                // requesting anything.
                focusRequest = null;
                result.success(acquireAudioFocus());
            }
            case "inspectMedia", "extractAudio" -> {
                // Each call gets its own flag; only extractAudio publishes it, so
                // cancelMediaExtraction never reaches an inspectMedia task.
                final AtomicBoolean cancel = new AtomicBoolean(false);
                if (call.method.equals("extractAudio")) {
                    cancelFlag = cancel;
                }
                executor.execute(new MethodCallRunnable(call, this, cancel, result, 0));
            }
            case "cancelMediaExtraction" -> {
                // Affects only the most recently started extraction's flag.
                cancelFlag.set(true);
                result.success(null);
            }
            default -> result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Undoes onAttachedToEngine: playback and both focus requests end, and no callback is left
        // that could reach the detached channel.
        cancelPendingRetry();
        releasePreviewFocus();
        // Bumped tokens leave any queued listener call or retry holding values that no longer
        // match.
        focusToken++;
        outputToken++;
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        focusRequest = null;
        stopPlaybackService();
        engineAttached = false;
        context.unregisterReceiver(noisyReceiver);
        audioManager.unregisterAudioDeviceCallback(deviceCallback);
        if (callbacksRegistered) {
            audioManager.unregisterAudioPlaybackCallback(playbackCallback);
            callbacksRegistered = false;
        }
        multicastLock.release();
        executor.shutdown();
        // Cleared only while it still refers to this instance, so a callback set by a newer
        // attachment stays.
        if (RenneraPlaybackService.stopCallback != null
                && RenneraPlaybackService.stopCallback.controller == this) {
            RenneraPlaybackService.stopCallback = null;
        }
        methodChannel.setMethodCallHandler(null);
        new MethodChannel(binding.getBinaryMessenger(), "rennera_media_scan").setMethodCallHandler(null);
        channelHandler = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // channelHandler is null before attach and after engine detach, and activity events then
        // do nothing.
        if (channelHandler != null) {
            channelHandler.setActivityBinding(binding);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        if (channelHandler != null) {
            // A configuration change releases with true; a full activity detach releases with
            // false.
            boolean changing = true;
            channelHandler.release(changing);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        if (channelHandler != null) {
            channelHandler.setActivityBinding(binding);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        if (channelHandler != null) {
            boolean changing = false;
            channelHandler.release(changing);
        }
    }

    /**
     * Posted rather than delivered inline, capturing focusToken, focusVersion and playbackEpoch as
     * they are at post time.
     */
    public final void dispatchFocusEvent(String event) {
        mainHandler.post(new InterruptionNotifier(this, focusToken, focusVersion, playbackEpoch, event));
    }

    /**
     * Captures the preview token and version at post time; the final 0 matches the 1 used for
     * focus retries in scheduleDuckRetry.
     */
    public final void dispatchPreviewEvent(String event) {
        mainHandler.post(new DelayedFocusTask(this, previewToken,
            previewVersion, event, 0));
    }

    /**
     * While focus is lost with a live request, ready output, no preparation, no forced loss and no
     * deferred gain, decides whether other players have stopped and, if so, posts one delayed
     * retry to regain focus.
     */
    public final void scheduleDuckRetry(Set<?> active) {
        if (!playbackActive || focusRequest == null || !outputReady
                || outputPreparing || focusLost || gainDeferred
                || focusState != AudioManager.AUDIOFOCUS_LOSS) {
            return;
        }
        AudioPlaybackConfiguration protectedConfig = focusedConfiguration;
        // An unknown (null) active set cannot show that others are silent, so any queued retry is
        // dropped.
        if (active == null) {
            cancelPendingRetry();
            return;
        }
        int mode = audioManager.getMode();
        // Any mode other than MODE_NORMAL, such as an ongoing call, drops the retry.
        if (mode != AudioManager.MODE_NORMAL) {
            cancelPendingRetry();
            return;
        }
        // Removes the app's own players, the one being replaced and the focused one; what is left
        // belongs to others. Example: active {A, B, C}, preparing A, focused B leaves {C}, so the
        // retry is cancelled and a resume marked pending.
        Set<?> withoutProcessed = preparingConfiguration == null
            ? active
            : SetsKt.minus(active, preparingConfiguration);
        Set<?> stillUnresolved = protectedConfig == null
            ? withoutProcessed
            : SetsKt.minus(withoutProcessed, protectedConfig);
        if (!stillUnresolved.isEmpty()) {
            if (protectedConfig != null) {
                resumePending = true;
            }
            cancelPendingRetry();
        } else if (resumePending && pendingRetry == null) {
            int expectedFocusToken = focusToken;
            int expectedFocusVersion = outputToken;
            pendingRetry = new DelayedFocusTask(this, expectedFocusToken,
                expectedFocusVersion,
                protectedConfig, 1);
            mainHandler.postDelayed(pendingRetry, 700L);
        }
    }

    /**
     * Confirms a focus gain: after removing the app's own configurations, an empty active set
     * sends audioFocusGained; anything left, or an unreadable set, abandons focus. Example: active
     * {A} with focused A leaves nothing, so the gain is reported.
     */
    public final void resumeFocusIfClear() {
        if (!focusActive || focusState != AudioManager.AUDIOFOCUS_GAIN || !playbackActive) {
            return;
        }
        Set<?> active = activeConfigurations();
        if (active != null) {
            AudioPlaybackConfiguration configuration = preparingConfiguration;
            if (configuration != null) {
                active = SetsKt.minus(active, configuration);
            }
        }
        Set<?> withoutFocused = active;
        AudioPlaybackConfiguration focused = focusedConfiguration;
        if (withoutFocused != null && focused != null) {
            active = SetsKt.minus(withoutFocused, focused);
        }
        Set<?> remaining = active;
        // A null set means unreadable and counts as not clear.
        if (remaining == null || !remaining.isEmpty()) {
            abandonFocus();
            return;
        }
        focusActive = false;
        gainDeferred = false;
        dispatchFocusEvent("audioFocusGained");
    }

    /**
     * Returns null rather than an empty set when callbacks are unregistered or the query throws,
     * so callers can tell unknown from none.
     */
    public final Set<?> activeConfigurations() {
        try {
            if (callbacksRegistered) {
                return CollectionsKt.toSet(audioManager.getActivePlaybackConfigurations());
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public final void releasePreviewFocus() {
        // Bumped even when no request is held, so values captured earlier no longer match.
        previewToken++;
        previewVersion++;
        AudioFocusRequest request = previewFocusRequest;
        previewFocusRequest = null;
        previewFocusState = AudioManager.AUDIOFOCUS_GAIN;
        if (request != null) {
            audioManager.abandonAudioFocusRequest(request);
        }
    }

    /**
     * Returns true at once if a playback request is already held; otherwise builds a GAIN request,
     * and on refusal clears it and bumps the token again so the value its listener captured is
     * stale.
     */
    public final boolean acquireAudioFocus() {
        releasePreviewFocus();
        if (focusRequest != null) {
            return true;
        }
        final int expectedFocusToken = ++focusToken;
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(new AudioFocusListener(this, expectedFocusToken, 0), mainHandler)
                .build();
        focusRequest = request;
        boolean acquired = audioManager.requestAudioFocus(request)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!acquired) {
            focusRequest = null;
            focusToken++;
            audioManager.abandonAudioFocusRequest(request);
        } else {
            // A fresh grant resets the state to GAIN and bumps the version before announcing the
            // gain.
            focusState = AudioManager.AUDIOFOCUS_GAIN;
            focusVersion++;
            dispatchFocusEvent("audioFocusGained");
        }
        return acquired;
    }

    public final void stopPlaybackService() {
        // Every stop also bumps the epoch, so values captured during the ended session no longer
        // match.
        playbackActive = false;
        playbackEpoch++;
        AndroidUtils.stopPlayback(context);
    }

    public final void cancelPendingRetry() {
        if (pendingRetry != null) {
            mainHandler.removeCallbacks(pendingRetry);
        }
        pendingRetry = null;
        // gainDeferred is cleared together with the retry.
        gainDeferred = false;
    }

    /**
     * Forces the lost state: retries are cancelled, focusLost keeps scheduleDuckRetry idle, the
     * version bump stops running preparations and retries, the request is abandoned and
     * audioFocusLost is sent.
     */
    public final void abandonFocus() {
        cancelPendingRetry();
        focusActive = false;
        focusLost = true;
        focusState = AudioManager.AUDIOFOCUS_LOSS;
        focusVersion++;
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        dispatchFocusEvent("audioFocusLost");
    }

    /**
     * Samples the active configurations every 100 ms to find the single player that appeared since
     * the preparation snapshot, and answers result once: when the check is stale, when the other
     * players changed under a LOSS preparation, when one candidate holds for three samples, or
     * after six attempts or more than one new player.
     */
    public static final void retryOutputCheck(final PlaybackManager manager, final int token,
            final int preparedToken,
            final int preparedVersion,
            final int preparedState,
            final MethodChannel.Result result,
            final Set<?> snapshot,
            final Set<?> expected,
            final Ref.ObjectRef<AudioPlaybackConfiguration> lastConfiguration,
            final Ref.IntRef stableSamples,
            final Ref.IntRef attempts,
            final AudioPlaybackConfiguration excludedConfiguration) {
        // Stale state ends sampling; only the current preparation clears its flag and re-evaluates
        // the duck retry.
        if (!manager.engineAttached || !manager.playbackActive || token != manager.outputToken
                || preparedToken != manager.focusToken || preparedVersion != manager.focusVersion
                || manager.focusState != preparedState) {
            if (token == manager.outputToken) {
                manager.outputPreparing = false;
                manager.scheduleDuckRetry(manager.activeConfigurations());
            }
            result.success(null);
            return;
        }
        Set<?> active = manager.activeConfigurations();
        // Configurations that were not present in the preparation snapshot
        Set<?> discoveredBefore;
        if (active == null) {
            discoveredBefore = null;
        } else if (snapshot.isEmpty()) {
            discoveredBefore = CollectionsKt.toSet(active);
        } else {
            Set<Object> unseen = new LinkedHashSet<>();
            for (Object configuration : active) {
                if (!snapshot.contains(configuration)) {
                    unseen.add(configuration);
                }
            }
            discoveredBefore = unseen;
        }
        // The first new configuration is the candidate for the app's own output.
        AudioPlaybackConfiguration newConfiguration = discoveredBefore == null
            ? null
            : (AudioPlaybackConfiguration) CollectionsKt.firstOrNull(discoveredBefore);
        Set<?> processed = active;
        // Removing the candidate and the old focused configuration leaves the other players.
        // Example: snapshot {A, B}, old focus A, expected {B}; live {A, B, N} gives candidate N
        // and unresolved {B}, which matches.
        Set<?> withoutSnapshot = newConfiguration == null || active == null
            ? active
            : SetsKt.minus(active, newConfiguration);
        Set<?> unresolved = excludedConfiguration == null || withoutSnapshot == null
            ? withoutSnapshot
            : SetsKt.minus(withoutSnapshot, excludedConfiguration);
        // Only a preparation begun under LOSS aborts when the other players differ from the
        // expected set; under GAIN the difference is ignored.
        if (preparedState != AudioManager.AUDIOFOCUS_GAIN
                && (unresolved == null || !unresolved.equals(expected))) {
            manager.focusedConfiguration = null;
            manager.preparationSnapshot = null;
            manager.outputPreparing = false;
            manager.scheduleDuckRetry(processed);
            result.success(null);
            return;
        }
        // The same non-null candidate adds a sample, a different one restarts the count at 1, and
        // no candidate resets it to 0.
        if (newConfiguration != null && newConfiguration.equals(lastConfiguration.element)) {
            stableSamples.element++;
        } else {
            lastConfiguration.element = newConfiguration;
            stableSamples.element = newConfiguration == null ? 0 : 1;
        }
        int attemptCount = ++attempts.element;
        // Three consecutive matching samples, at least 200 ms from the first, accept the candidate
        // as focusedConfiguration before the clear check.
        if (stableSamples.element >= 3) {
            manager.focusedConfiguration = lastConfiguration.element;
            manager.preparationSnapshot = null;
            manager.outputPreparing = false;
            manager.resumeFocusIfClear();
            manager.scheduleDuckRetry(processed);
            result.success(null);
        } else if (attemptCount >= 6 || (discoveredBefore == null ? 0 : discoveredBefore.size()) > 1) {
            manager.focusedConfiguration = null;
            manager.preparationSnapshot = null;
            manager.outputPreparing = false;
            manager.resumeFocusIfClear();
            manager.scheduleDuckRetry(processed);
            result.success(null);
        } else {
            // Resamples in 100 ms with the same holders, so counts carry across attempts.
            manager.mainHandler.postDelayed(() ->
                retryOutputCheck(manager, token, preparedToken, preparedVersion, preparedState, result, snapshot, expected, lastConfiguration, stableSamples, attempts, excludedConfiguration), 100L);
        }
    }

        /**
         * Confirms a regained focus: every 100 ms it checks that apart from the app's own player
         * nothing else plays, and needs the same candidate in three consecutive samples; another
         * player, a non-normal mode, an unreadable set or six attempts without a stable candidate
         * abandons focus.
         */
        public static final void retryFocusGain(final PlaybackManager manager, final int expectedToken,
            final int preparedToken,
            final int preparedVersion,
            final AudioPlaybackConfiguration verifiedConfiguration,
            final Ref.ObjectRef<AudioPlaybackConfiguration> lastVisibleSnapshot,
            final Ref.IntRef stableVisibleSamples,
            final Ref.IntRef retryAttempts) {
        // Cleared first because this run is the queued retry; a reschedule below sets it again.
        manager.pendingRetry = null;
        // Stale counters, stopped playback, or focus that is no longer active at GAIN end the
        // retry quietly.
        if (!manager.engineAttached || !manager.playbackActive || expectedToken != manager.focusToken
                || preparedToken != manager.outputToken || preparedVersion != manager.focusVersion
                || !manager.focusActive
                || manager.focusState != AudioManager.AUDIOFOCUS_GAIN) {
            return;
        }
        Set<?> activeRaw = manager.activeConfigurations();
        Set<?> active = activeRaw;
        if (activeRaw != null && manager.preparingConfiguration != null) {
            active = SetsKt.minus(active, manager.preparingConfiguration);
        }
        if (active == null) {
            manager.abandonFocus();
            return;
        }
        int mode = manager.audioManager.getMode();
        // Example: verified A with active {A, B} leaves {B} and abandons; with no verified
        // configuration, active {A} passes and A becomes the candidate.
        if (mode != AudioManager.MODE_NORMAL
                || (verifiedConfiguration != null && !SetsKt.minus(active, verifiedConfiguration).isEmpty())
                || (verifiedConfiguration == null && active.size() > 1)) {
            manager.abandonFocus();
            return;
        }
        AudioPlaybackConfiguration candidate = verifiedConfiguration == null
            ? (AudioPlaybackConfiguration) CollectionsKt.firstOrNull(active)
            : verifiedConfiguration;
        if (Intrinsics.areEqual(candidate, lastVisibleSnapshot.element)) {
            stableVisibleSamples.element++;
        } else {
            lastVisibleSnapshot.element = candidate;
            stableVisibleSamples.element = 1;
        }
        int attemptCount = ++retryAttempts.element;
        if (stableVisibleSamples.element >= 3) {
            manager.focusedConfiguration = candidate;
            manager.resumeFocusIfClear();
        } else if (attemptCount >= 6) {
            manager.abandonFocus();
        } else {
            manager.pendingRetry = () ->
                retryFocusGain(manager, expectedToken, preparedToken, preparedVersion, verifiedConfiguration, lastVisibleSnapshot, stableVisibleSamples, retryAttempts);
            manager.mainHandler.postDelayed(manager.pendingRetry, 100L);
        }
    }

    /**
     * Decodes the first audio track to 16-bit PCM and writes a WAV: 44 zero bytes are reserved,
     * PCM is appended, then the header is written at offset 0 once the data size is known. On an
     * Exception the partial output is deleted, and codec and extractor are released in every case.
     */
    public static void convertToWav(String inputPath, String outputPath, AtomicBoolean cancelFlag) throws IOException {
        // Canonical paths catch the same file reached through different spellings or links, so
        // setLength(0) below cannot truncate the source.
        if (Intrinsics.areEqual(new File(inputPath).getCanonicalPath(), new File(outputPath).getCanonicalPath())) {
            Errors.throwIllegalArgument("转换不得覆盖源文件");
            return;
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        boolean started = false;
        try {
            extractor.setDataSource(inputPath);
            Pair<Integer, MediaFormat> audioTrack = findAudioTrack(extractor);
            int trackIndex = audioTrack.getFirst();
            MediaFormat inputFormat = audioTrack.getSecond();
            extractor.selectTrack(trackIndex);
            String mime = inputFormat.getString("mime");
            if (mime == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(inputFormat, null, null, 0);
            codec.start();
            // Records that stop() is owed in the finally block.
            started = true;

            RandomAccessFile output = new RandomAccessFile(outputPath, "rw");
            try {
                output.setLength(0);
                // Placeholder for the 44-byte WAV header, written once the data size is known
                output.write(new byte[44]);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                boolean inputDone = false;
                boolean outputDone = false;
                // The input track's rate and channels are the first guess;
                // INFO_OUTPUT_FORMAT_CHANGED may replace them before any data is written.
                int outputSampleRate = inputFormat.getInteger("sample-rate");
                int outputChannels = inputFormat.getInteger("channel-count");
                int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
                long dataBytes = 0;
                long lastProgressTime = System.nanoTime();
                // Progress means PCM written; 30 s without any aborts the conversion.
                final long idleLimitNanos = 30L * 1_000_000_000;
                while (!outputDone) {
                    if (cancelFlag.get()) {
                        throw new IllegalStateException("转换已取消");
                    }
                    if (System.nanoTime() - lastProgressTime >= idleLimitNanos) {
                        throw new IllegalStateException("系统解码器超时");
                    }
                    if (!inputDone) {
                        // Timeouts of 10 ms keep the loop returning to check the cancel flag and
                        // the idle timer.
                        int inputIndex = codec.dequeueInputBuffer(10_000);
                        if (inputIndex >= 0) {
                            java.nio.ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                            if (inputBuffer == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            int sampleSize = extractor.readSampleData(inputBuffer, 0);
                            // A negative size means the extractor has no more samples; an empty
                            // buffer flagged END_OF_STREAM lets the decoder drain.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000);
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = codec.getOutputFormat();
                        int newSampleRate = format.getInteger("sample-rate");
                        int newChannels = format.getInteger("channel-count");
                        // A change after data was written would mix rates or channel counts in one
                        // WAV, so it fails; before any data the new values are adopted.
                        if (dataBytes != 0 && (newSampleRate != outputSampleRate
                                || newChannels != outputChannels)) {
                            throw new IllegalStateException("音轨中途改变格式");
                        }
                        outputSampleRate = newSampleRate;
                        outputChannels = newChannels;
                        // Only 16-bit integer and float PCM are handled; a missing key means
                        // 16-bit.
                        pcmEncoding = format.containsKey("pcm-encoding")
                            ? format.getInteger("pcm-encoding")
                            : AudioFormat.ENCODING_PCM_16BIT;
                        if (pcmEncoding != AudioFormat.ENCODING_PCM_16BIT
                                && pcmEncoding != AudioFormat.ENCODING_PCM_FLOAT) {
                            throw new IllegalStateException("系统解码器未返回受支持的 PCM");
                        }
                    } else if (outputIndex >= 0) {
                        try {
                            // Codec-config buffers carry no audio and are skipped.
                            if (bufferInfo.size > 0
                                    && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                java.nio.ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                                if (outputBuffer == null) {
                                    throw new IllegalArgumentException("Required value was null.");
                                }
                                outputBuffer.position(bufferInfo.offset);
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                byte[] pcm;
                                if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                    // Clamp float samples and convert them to 16-bit PCM
                                    outputBuffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                                    // Each 4-byte float becomes a 2-byte short, so the converted
                                    // buffer is half the size, e.g. 4096 bytes give 2048.
                                    java.nio.ByteBuffer converted = java.nio.ByteBuffer
                                        .allocate(bufferInfo.size / 2)
                                        .order(java.nio.ByteOrder.LITTLE_ENDIAN);
                                    while (outputBuffer.remaining() >= 4) {
                                        float sample = outputBuffer.getFloat();
                                        sample = sample < -1f
                                            ? -1f
                                            : sample > 1f
                                                ? 1f
                                                : sample;
                                        // Scaling by 32767 maps 1.0 to 32767 and -1.0 to -32767;
                                        // clamping first keeps out-of-range values from wrapping
                                        // in the cast.
                                        converted.putShort((short) (sample * Short.MAX_VALUE));
                                    }
                                    pcm = converted.array();
                                } else {
                                    pcm = new byte[bufferInfo.size];
                                    outputBuffer.get(pcm);
                                }
                                // The RIFF size fields are unsigned 32-bit, so data plus the
                                // 44-byte header must stay under 0xFFFFFFFF.
                                long maximumPcmBytes = 0xFFFFFFFFL - 44L;
                                if (dataBytes + pcm.length >= maximumPcmBytes) {
                                    throw new IllegalStateException("音轨超过临时 WAV 的 4GB 限制");
                                }
                                output.write(pcm);
                                dataBytes += pcm.length;
                                lastProgressTime = System.nanoTime();
                            }
                            // End of stream may arrive on an empty buffer, so the flag is checked
                            // regardless of size.
                            outputDone = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        } finally {
                            // The buffer goes back to the codec even when writing fails.
                            codec.releaseOutputBuffer(outputIndex, false);
                        }
                    }
                }
                if (dataBytes <= 0) {
                    throw new IllegalStateException("音轨没有可解码的数据");
                }
                // Every written sample is 16-bit, hence 2 bytes per channel: 44100 Hz stereo gives
                // byteRate 176400 and blockAlign 4.
                int byteRate = outputSampleRate * outputChannels * 2;
                int blockAlign = outputChannels * 2;
                java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
                // The RIFF size is the file length minus 8, i.e. 36 plus the data; the int casts
                // keep the low 32 bits, which the 4 GB check keeps valid as unsigned values.
                header.put("RIFF".getBytes(Charsets.UTF_8))
                    .putInt((int) (36 + dataBytes))
                    .put("WAVEfmt ".getBytes(Charsets.UTF_8))
                    .putInt(16)
                    .putShort((short) 1)
                    .putShort((short) outputChannels)
                    .putInt(outputSampleRate)
                    .putInt(byteRate)
                    .putShort((short) blockAlign)
                    .putShort((short) 16)
                    .put("data".getBytes(Charsets.UTF_8))
                    .putInt((int) dataBytes);
                output.seek(0);
                output.write(header.array());
            } catch (Throwable error) {
                // The file is closed through AndroidUtils.closeWithSuppressed and the error
                // rethrown, reaching the outer handler that deletes the output.
                AndroidUtils.closeWithSuppressed(output, error);
                throw error;
            }
            output.close();
        } catch (Exception error) {
            new File(outputPath).delete();
            throw error;
        } finally {
            // stop() follows only a successful start(); its failure is ignored so release still
            // runs.
            if (started && codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
            }
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Reads the first audio track's format without decoding and returns codec mime (or unknown),
     * sample rate, channels, bitsPerSample fixed at 0 and duration in seconds, 0.0 when durationUs
     * is absent; e.g. 180500000 µs gives 180.5.
     */
    public static Map<String, Object> probeMediaInfo(String inputPath) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(inputPath);
            Pair<Integer, MediaFormat> selectedTrack = findAudioTrack(extractor);
            MediaFormat format = selectedTrack.getSecond();
            String mime = format.getString("mime");
            String codec = mime == null ? "unknown" : mime;
            int sampleRate = format.getInteger("sample-rate");
            int channelCount = format.getInteger("channel-count");
            int bitsPerSample = 0;
            double durationSeconds = format.containsKey("durationUs")
                ? format.getLong("durationUs") / 1_000_000.0
                : 0.0;

            return MapsKt.mapOf(
                new Pair("codec", codec),
                new Pair("sampleRate", sampleRate),
                new Pair("channels", channelCount),
                new Pair("bitsPerSample", bitsPerSample),
                new Pair("durationSeconds", durationSeconds));
        } finally {
            extractor.release();
        }
    }

    /**
     * Picks the lowest-index track whose mime starts with audio/; when none does,
     * Errors.throwIllegalArgument is called.
     */
    public static Pair<Integer, MediaFormat> findAudioTrack(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();
        for (int index = 0; index < trackCount; index++) {
            MediaFormat format = extractor.getTrackFormat(index);
            String mime = format.getString("mime");
            if (mime != null && mime.startsWith("audio/")) {
                return new Pair<>(index, format);
            }
        }
        Errors.throwIllegalArgument("文件中没有可读取的音轨");
        return null;
    }
}
