/*
 * A foreground service for background playback. It shows a media-style notification with a stop
 * action, mirrors playback state into a media session, and holds a partial wake lock and a Wi-Fi
 * lock while it runs. Static fields shared with the rest of the app tie each start to an epoch
 * number. A start intent is honoured only while playback is active and its epoch equals
 * currentEpoch. onDestroy advances currentEpoch, so later intents for a finished epoch stop the
 * service instead. Stop requests carry the epoch and are forwarded to stopCallback when one is
 * registered.
 */
package app.rennera.rennera_platform;

import android.content.Context;

import app.rennera.rennera.R;

import kotlin.jvm.internal.Intrinsics;

import app.media.MediaPlaybackInfo;
import media.PlaybackCallback;
import app.media.StopRequestNotifier;
import media.TimeFormatter;

import app.rennera.util.AndroidUtils;

public final class RenneraPlaybackService extends android.app.Service {
	public static final java.util.LinkedHashMap registry;
	public static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
	/**
	 * True while a playback epoch is running; start intents are refused while it is false.
	 */
	public static boolean active;
	/**
	 * The epoch the app currently wants served; onDestroy increments it so that stale intents no
	 * longer match.
	 */
	public static long currentEpoch;
	public static long pendingEpoch;
	/**
	 * Used by onStartCommand only when pendingEpoch equals the epoch being started; otherwise
	 * MediaPlaybackInfo.EMPTY is used.
	 */
	public static MediaPlaybackInfo pendingState;
	/**
	 * The instance that last completed a start; a stop intent reaching any other instance just
	 * stops that instance.
	 */
	public static RenneraPlaybackService current;
	public static StopRequestNotifier stopCallback;
	public static int sequence;
	/**
	 * Kept per instance, so each service object creates the notification channel once.
	 */
	public boolean channelCreated;
	public boolean foreground;
	/**
	 * The epoch this instance serves; -1 is the same default used for a missing intent extra and
	 * means none yet.
	 */
	public long epoch;
	public android.media.session.MediaSession mediaSession;
	public android.os.PowerManager.WakeLock wakeLock;
	/**
	 * The last toList() value written to session metadata, used to skip identical rewrites; null
	 * forces the next write.
	 */
	public java.util.List lastItems;
	public android.net.wifi.WifiManager.WifiLock wifiLock;

	public RenneraPlaybackService() {
		this.epoch = -1L;
	}

	static {
		registry = new java.util.LinkedHashMap();
		pendingEpoch = -1L;
	}

	public final void acquireLocks() {
		android.os.PowerManager.WakeLock wakeLock = this.wakeLock;
		if (wakeLock == null) {
			wakeLock = getSystemService(android.os.PowerManager.class).newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "rennera:playback");
			// Not reference counted, so repeated acquire calls are undone by the single release in
			// onDestroy.
			wakeLock.setReferenceCounted(false);
			this.wakeLock = wakeLock;
		}
		// Locks are created lazily and reused across starts; the isHeld checks avoid acquiring
		// twice.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		android.net.wifi.WifiManager.WifiLock wifiLock = this.wifiLock;
		if (wifiLock == null) {
			wifiLock = ((android.net.wifi.WifiManager) getApplicationContext().getSystemService("wifi")).createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF, "rennera:playback");
			wifiLock.setReferenceCounted(false);
			this.wifiLock = wifiLock;
		}
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	public final android.app.Notification buildNotification(MediaPlaybackInfo mediaPlaybackInfo) {
		if (!this.channelCreated) {
			android.app.NotificationManager notificationManager = getSystemService(android.app.NotificationManager.class);
			android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel("rennera_playback", "音乐播放", android.app.NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setDescription("播放期间保持后台音频和设备连接");
			notificationChannel.setSound(null, null);
			notificationChannel.enableVibration(false);
			notificationChannel.setShowBadge(false);
			notificationManager.createNotificationChannel(notificationChannel);
			this.channelCreated = true;
		}
		// The request code is the epoch's low 31 bits, so each epoch gets its own pending intent:
		// epoch 5 uses 5 and epoch -1 uses Integer.MAX_VALUE. The epoch extra lets onStartCommand
		// ignore taps from an older notification.
		android.app.PendingIntent stopIntent = android.app.PendingIntent.getService(this, (int) (this.epoch & Integer.MAX_VALUE), new android.content.Intent(this, RenneraPlaybackService.class).setAction("app.rennera.rennera_platform.STOP_PLAYBACK").putExtra("playback_epoch", this.epoch), 201326592);
		// A null info shows the fallback title and ended text. Otherwise the text reads position /
		// duration, then the role picked by isMaster, with an extra note when outputSuppressed is
		// set.
		android.app.Notification.Builder builder = new android.app.Notification.Builder(this, "rennera_playback").setSmallIcon(R.drawable.ic_rennera_playback).setContentTitle(mediaPlaybackInfo != null ? mediaPlaybackInfo.title : "和鸣").setContentText(mediaPlaybackInfo != null ? TimeFormatter.format(mediaPlaybackInfo.positionMs) + " / " + TimeFormatter.format(mediaPlaybackInfo.durationMs) + " · " + (mediaPlaybackInfo.outputSuppressed ? (mediaPlaybackInfo.isMaster ? "本机主控" : "跟随主控") + " · " + "本机暂时让声" : mediaPlaybackInfo.isMaster ? "本机主控" : "跟随主控") : "播放已结束").setSubText(mediaPlaybackInfo != null ? mediaPlaybackInfo.getStatusText() : "待命").setShowWhen(false).setCategory("transport").setVisibility(android.app.Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setOngoing(true).addAction(new android.app.Notification.Action.Builder(android.graphics.drawable.Icon.createWithResource(this, R.drawable.ic_rennera_stop), "停止", stopIntent).build());
		android.media.session.MediaSession mediaSession = this.mediaSession;
		// mediaSession must already exist, because its token is read without a null check;
		// onStartCommand creates it before calling this.
		android.app.Notification.Builder style = builder.setStyle(new android.app.Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0));
		android.app.PendingIntent intent = null;
		android.content.Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launchIntentForPackage != null) {
			launchIntentForPackage.addFlags(603979776);
			// Tapping the notification opens the app's launch activity only when the package has
			// one.
			intent = android.app.PendingIntent.getActivity(this, 0, launchIntentForPackage, 201326592);
		}
		if (intent != null) {
			style.setContentIntent(intent);
		}
		return style.build();
	}

	public final void stopIfCurrent(long requestedEpoch) {
		// All four checks must agree: playback is active, the request and this instance are both
		// on currentEpoch, and this is the current instance.
		if (RenneraPlaybackService.active && requestedEpoch == this.epoch && this.epoch == RenneraPlaybackService.currentEpoch && RenneraPlaybackService.current == this) {
			StopRequestNotifier stopCallback = RenneraPlaybackService.stopCallback;
			// A registered stopCallback takes precedence over the generic stopPlayback helper.
			if (stopCallback != null) {
				stopCallback.invoke();
			} else {
				Context context = getApplicationContext();
				AndroidUtils.stopPlayback(context);
			}
		}
	}

	public final void updateSession(MediaPlaybackInfo mediaPlaybackInfo) {
		android.media.session.MediaSession mediaSession = this.mediaSession;
		if (mediaSession == null) {
			return;
		}
		// Null info means playback ended: the session is marked stopped and inactive, and the
		// metadata cache is cleared so the next update rewrites it.
		if (mediaPlaybackInfo == null) {
			mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder().setState(android.media.session.PlaybackState.STATE_STOPPED, 0L, 0.0f, android.os.SystemClock.elapsedRealtime()).build());
			mediaSession.setMetadata(null);
			mediaSession.setActive(false);
			this.lastItems = null;
			return;
		}
		String phase = mediaPlaybackInfo.phase;
		String title = mediaPlaybackInfo.title;
		// Metadata is rebuilt only when the info's list form has changed since the last write.
		if (!Intrinsics.areEqual(this.lastItems, mediaPlaybackInfo.toList())) {
			mediaSession.setMetadata(new android.media.MediaMetadata.Builder().putString("android.media.metadata.MEDIA_ID", mediaPlaybackInfo.taskId).putString("android.media.metadata.TITLE", title).putString("android.media.metadata.DISPLAY_TITLE", title).putString("android.media.metadata.DISPLAY_SUBTITLE", mediaPlaybackInfo.getStatusText()).putString("android.media.metadata.DISPLAY_DESCRIPTION", mediaPlaybackInfo.outputSuppressed ? (mediaPlaybackInfo.isMaster ? "本机主控" : "跟随主控") + " · " + "本机暂时让声" : mediaPlaybackInfo.isMaster ? "本机主控" : "跟随主控").putLong("android.media.metadata.DURATION", mediaPlaybackInfo.durationMs).build());
			this.lastItems = mediaPlaybackInfo.toList();
		}
		// Phase sets the state: playing gives PLAYING at speed 1, scheduled gives CONNECTING, and
		// anything else gives BUFFERING, both at speed 0. The custom stop action's name ends with
		// this epoch, as in ...STOP_PLAYBACK:7.
		mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder().setActions(android.media.session.PlaybackState.ACTION_STOP).addCustomAction("app.rennera.rennera_platform.STOP_PLAYBACK:" + this.epoch, "停止", R.drawable.ic_rennera_stop).setState(phase.equals("playing") ? android.media.session.PlaybackState.STATE_PLAYING : phase.equals("scheduled") ? android.media.session.PlaybackState.STATE_CONNECTING : android.media.session.PlaybackState.STATE_BUFFERING, mediaPlaybackInfo.positionMs, phase.equals("playing") ? 1.0f : 0.0f, android.os.SystemClock.elapsedRealtime()).build());
		mediaSession.setActive(true);
	}

	@Override
	public final android.os.IBinder onBind(android.content.Intent intent) {
		return null;
	}

	@Override
	public final void onDestroy() {
		android.os.PowerManager.WakeLock wakeLock = this.wakeLock;
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		// Locks and the session are released unconditionally, even for instances that never became
		// current.
		this.wakeLock = null;
		android.net.wifi.WifiManager.WifiLock wifiLock = this.wifiLock;
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		this.wifiLock = null;
		android.media.session.MediaSession mediaSession = this.mediaSession;
		if (mediaSession != null) {
			mediaSession.setActive(false);
			mediaSession.release();
		}
		this.mediaSession = null;
		if (this.foreground) {
			stopForeground(STOP_FOREGROUND_REMOVE);
		}
		this.foreground = false;
		// Only the current instance clears the shared pointer, so destroying a stale instance
		// leaves a newer one registered.
		if (current == this) {
			current = null;
		}
		// Only the instance serving the active epoch ends playback; advancing currentEpoch, say
		// from 4 to 5, makes any queued start intent carrying 4 stop itself.
		if (active && this.epoch == currentEpoch) {
			active = false;
			currentEpoch++;
			if (pendingEpoch == this.epoch) {
				pendingState = null;
			}
			if (stopCallback != null) {
				stopCallback.invoke();
			}
			// Reports the end of this epoch to failSessionsById with an exception, whereas a
			// successful start passes null.
			AndroidUtils.failSessionsById(this.epoch, new IllegalStateException("后台播放服务已停止"));
		}
		super.onDestroy();
	}

	@Override
	public final int onStartCommand(android.content.Intent intent, int flags, int startId) {
		long epoch = -1L;
		// Stop requests are handled before the start checks and never bring the service to the
		// foreground.
		if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "app.rennera.rennera_platform.STOP_PLAYBACK")) {
			long stopEpoch = intent.getLongExtra("playback_epoch", -1L);
			// A matching stop goes through stopIfCurrent. A stale stop on the current instance is
			// ignored, while a non-current instance simply stops itself.
			if (active && stopEpoch == currentEpoch && this.epoch == stopEpoch && current == this) {
				stopIfCurrent(stopEpoch);
			} else if (current != this) {
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		if (intent != null) {
			epoch = intent.getLongExtra("playback_epoch", -1L);
		}
		// A start whose epoch is not the active one stops only this start id and never enters the
		// foreground.
		if (!active || epoch != currentEpoch) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		try {
			android.media.session.MediaSession mediaSession = this.mediaSession;
			// A new epoch gets a fresh session whose callback is bound to that epoch; the old
			// session is deactivated and released first.
			if (mediaSession == null || this.epoch != epoch) {
				if (mediaSession != null) {
					mediaSession.setActive(false);
					mediaSession.release();
				}
				// Clearing the cache ensures the new session receives metadata.
				this.lastItems = null;
				mediaSession = new android.media.session.MediaSession(this, "rennera-playback");
				this.mediaSession = mediaSession;
				mediaSession.setCallback(new PlaybackCallback(this, epoch));
				android.content.Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
				android.app.PendingIntent sessionActivity;
				if (launchIntentForPackage == null) {
					sessionActivity = null;
				} else {
					launchIntentForPackage.addFlags(603979776);
					sessionActivity = android.app.PendingIntent.getActivity(this, 0, launchIntentForPackage, 201326592);
				}
				if (sessionActivity != null) {
					mediaSession.setSessionActivity(sessionActivity);
				}
			}
			this.epoch = epoch;
			MediaPlaybackInfo info = pendingEpoch == epoch ? pendingState : null;
			if (info == null) {
				info = MediaPlaybackInfo.EMPTY;
			}
			updateSession(info);
			android.app.Notification notification = buildNotification(info);
			// API 29 and later start through ForegroundStarter; older versions call
			// startForeground directly.
			if (android.os.Build.VERSION.SDK_INT >= 29) {
				ForegroundStarter.startMediaPlayback(this, notification);
			} else {
				startForeground(19786, notification);
			}
			this.foreground = true;
			acquireLocks();
			// This instance becomes current only after a successful start, and both stop intents
			// and onDestroy check for that.
			current = this;
			AndroidUtils.failSessionsById(epoch, null);
			return START_NOT_STICKY;
		} catch (Exception e) {
			stopSelf(startId);
			AndroidUtils.failSession(epoch, e);
			return START_NOT_STICKY;
		}
	}

}
