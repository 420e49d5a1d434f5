package app.rennera.rennera_platform;

import android.content.Context;

import app.rennera.rennera.R;

import kotlin.jvm.internal.Intrinsics;

import app.media.MediaPlaybackInfo;
import media.PlaybackCallback;
import app.media.PostInitTask;
import media.TimeFormatter;

import app.rennera.util.AndroidUtils;

/**
 * Foreground playback service tied to one playback epoch. A start command takes effect only while
 * active is set and its playback_epoch extra equals currentEpoch, so stale intents from earlier
 * playback are dropped.
 */
public final class RenneraPlaybackService extends android.app.Service {
	public static final java.util.LinkedHashMap registry;
	public static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
	public static boolean active;
	public static long currentEpoch;
	public static long pendingEpoch;
	public static MediaPlaybackInfo pendingState;
	public static RenneraPlaybackService current;
	public static PostInitTask stopCallback;
	public static int sequence;
	public boolean channelCreated;
	public boolean foreground;
	public long epoch;
	public android.media.session.MediaSession mediaSession;
	public android.os.PowerManager.WakeLock wakeLock;
	public java.util.List lastItems;
	public android.net.wifi.WifiManager.WifiLock wifiLock;

	public RenneraPlaybackService() {
		// -1 marks an instance that has not yet accepted a start command.
		this.epoch = -1L;
	}

	static {
		registry = new java.util.LinkedHashMap();
		// -1 means no pending state is recorded for any epoch.
		pendingEpoch = -1L;
	}

	public final void acquireLocks() {
		android.os.PowerManager.WakeLock wakeLock = this.wakeLock;
		if (wakeLock == null) {
			wakeLock = ((android.os.PowerManager) getSystemService(android.os.PowerManager.class)).newWakeLock(1, "rennera:playback");
			// Not reference counted, so one release frees the lock however many times acquire ran;
			// isHeld avoids re-acquiring.
			wakeLock.setReferenceCounted(false);
			this.wakeLock = wakeLock;
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		android.net.wifi.WifiManager.WifiLock wifiLock = this.wifiLock;
		if (wifiLock == null) {
			Object systemService = getApplicationContext().getSystemService("wifi");
			wifiLock = ((android.net.wifi.WifiManager) systemService).createWifiLock(3, "rennera:playback");
			wifiLock.setReferenceCounted(false);
			this.wifiLock = wifiLock;
		}
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	public final android.app.Notification buildNotification(MediaPlaybackInfo mediaPlaybackInfo) {
		if (!this.channelCreated) {
			android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(android.app.NotificationManager.class);
			android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel("rennera_playback", "音乐播放", 2);
			notificationChannel.setDescription("播放期间保持后台音频和设备连接");
			notificationChannel.setSound(null, null);
			notificationChannel.enableVibration(false);
			notificationChannel.setShowBadge(false);
			notificationManager.createNotificationChannel(notificationChannel);
			this.channelCreated = true;
		}
		// The request code is the epoch masked to a non-negative int, e.g. epoch 2147483653 gives
		// 5. The extra lets onStartCommand ignore a stop tap from older playback.
		android.app.PendingIntent foregroundService = android.app.PendingIntent.getService(this, (int) (this.epoch & 2147483647L), new android.content.Intent(this, RenneraPlaybackService.class).setAction("app.rennera.rennera_platform.STOP_PLAYBACK").putExtra("playback_epoch", this.epoch), 201326592);
		android.app.Notification.Builder background = new android.app.Notification.Builder(this, "rennera_playback").setSmallIcon(R.drawable.ic_rennera_playback).setContentTitle(mediaPlaybackInfo != null ? mediaPlaybackInfo.title : "和鸣").setContentText(mediaPlaybackInfo != null ? TimeFormatter.format(mediaPlaybackInfo.positionMs) + " / " + TimeFormatter.format(mediaPlaybackInfo.durationMs) + " · " + (mediaPlaybackInfo.outputSuppressed ? (mediaPlaybackInfo.isMaster ? "本机主控" : "跟随主控") + " · " + "本机暂时让声" : mediaPlaybackInfo.isMaster ? "本机主控" : "跟随主控") : "播放已结束").setSubText(mediaPlaybackInfo != null ? mediaPlaybackInfo.getStatusText() : "待命").setShowWhen(false).setCategory("transport").setVisibility(1).setOnlyAlertOnce(true).setOngoing(true).addAction(new android.app.Notification.Action.Builder(android.graphics.drawable.Icon.createWithResource(this, R.drawable.ic_rennera_stop), "停止", foregroundService).build());
		// Assumes the session exists; onStartCommand creates it before calling updateSession and
		// this.
		android.media.session.MediaSession mediaSession = this.mediaSession;
		android.app.Notification.Builder style = background.setStyle(new android.app.Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0));
		android.app.PendingIntent intent = null;
		android.content.Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launchIntentForPackage != null) {
			launchIntentForPackage.addFlags(603979776);
			intent = android.app.PendingIntent.getActivity(this, 0, launchIntentForPackage, 201326592);
		}
		if (intent != null) {
			style.setContentIntent(intent);
		}
		android.app.Notification build = style.build();
		return build;
	}

	public final void stopIfCurrent(long j2) {
		// Acts only if this instance still owns the live epoch. The stop callback takes priority
		// over stopping through AndroidUtils.
		if (RenneraPlaybackService.active && j2 == this.epoch && this.epoch == RenneraPlaybackService.currentEpoch && RenneraPlaybackService.current == this) {
			PostInitTask stopCallback = RenneraPlaybackService.stopCallback;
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
		// No info: the session is shown stopped and cleared, and lastItems is reset so the next
		// info sends metadata again.
		if (mediaPlaybackInfo == null) {
			mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder().setState(1, 0L, 0.0f, android.os.SystemClock.elapsedRealtime()).build());
			mediaSession.setMetadata(null);
			mediaSession.setActive(false);
			this.lastItems = null;
			return;
		}
		String phase = mediaPlaybackInfo.phase;
		String title = mediaPlaybackInfo.title;
		// Metadata is rebuilt only when the item list differs from the last one sent.
		if (!Intrinsics.areEqual(this.lastItems, mediaPlaybackInfo.toList())) {
			mediaSession.setMetadata(new android.media.MediaMetadata.Builder().putString("android.media.metadata.MEDIA_ID", mediaPlaybackInfo.taskId).putString("android.media.metadata.TITLE", title).putString("android.media.metadata.DISPLAY_TITLE", title).putString("android.media.metadata.DISPLAY_SUBTITLE", mediaPlaybackInfo.getStatusText()).putString("android.media.metadata.DISPLAY_DESCRIPTION", mediaPlaybackInfo.outputSuppressed ? (mediaPlaybackInfo.isMaster ? "本机主控" : "跟随主控") + " · " + "本机暂时让声" : mediaPlaybackInfo.isMaster ? "本机主控" : "跟随主控").putLong("android.media.metadata.DURATION", mediaPlaybackInfo.durationMs).build());
			this.lastItems = mediaPlaybackInfo.toList();
		}
		// The custom action id carries the epoch. Speed is nonzero only while playing, so the
		// reported position advances only then.
		mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder().setActions(1L).addCustomAction("app.rennera.rennera_platform.STOP_PLAYBACK:" + this.epoch, "停止", R.drawable.ic_rennera_stop).setState(phase.equals("playing") ? 3 : phase.equals("scheduled") ? 8 : 6, mediaPlaybackInfo.positionMs, phase.equals("playing") ? 1.0f : 0.0f, android.os.SystemClock.elapsedRealtime()).build());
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
			stopForeground(1);
		}
		this.foreground = false;
		if (current == this) {
			current = null;
		}
		// Only the instance owning the active epoch ends playback. Bumping currentEpoch makes
		// intents carrying the old epoch stale.
		if (active && this.epoch == currentEpoch) {
			active = false;
			currentEpoch++;
			// Pending state belonging to another epoch is left in place.
			if (pendingEpoch == this.epoch) {
				pendingState = null;
			}
			final long j2 = this.epoch;
			if (stopCallback != null) {
				stopCallback.invoke();
			}
			AndroidUtils.failSessionsById(j2, new IllegalStateException("后台播放服务已停止"));
		}
		super.onDestroy();
	}

	@Override
	public final int onStartCommand(android.content.Intent intent, int i2, int i3) {
		long epoch = -1L;
		if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "app.rennera.rennera_platform.STOP_PLAYBACK")) {
			long longExtra = intent.getLongExtra("playback_epoch", -1L);
			// A stale stop is ignored by the current instance but ends a service that is not
			// current.
			if (active && longExtra == currentEpoch && this.epoch == longExtra && current == this) {
				stopIfCurrent(longExtra);
			} else if (current != this) {
				stopSelf(i3);
			}
			return 2;
		}
		if (intent != null) {
			epoch = intent.getLongExtra("playback_epoch", -1L);
		}
		if (!active || epoch != currentEpoch) {
			stopSelf(i3);
			return 2;
		}
		try {
			android.media.session.MediaSession mediaSession = this.mediaSession;
			// A new epoch gets a fresh session. The old one is released and lastItems cleared so
			// metadata is resent.
			if (mediaSession == null || this.epoch != epoch) {
				if (mediaSession != null) {
					mediaSession.setActive(false);
					mediaSession.release();
				}
				this.lastItems = null;
				mediaSession = new android.media.session.MediaSession(this, "rennera-playback");
				this.mediaSession = mediaSession;
				mediaSession.setCallback(new PlaybackCallback(this, epoch));
				android.content.Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
				android.app.PendingIntent intent2;
				if (launchIntentForPackage == null) {
					intent2 = null;
				} else {
					launchIntentForPackage.addFlags(603979776);
					intent2 = android.app.PendingIntent.getActivity(this, 0, launchIntentForPackage, 201326592);
				}
				if (intent2 != null) {
					mediaSession.setSessionActivity(intent2);
				}
			}
			this.epoch = epoch;
			// Pending state is used only if it was recorded for this epoch; otherwise EMPTY is
			// shown.
			MediaPlaybackInfo info = pendingEpoch == epoch ? pendingState : null;
			if (info == null) {
				info = MediaPlaybackInfo.EMPTY;
			}
			updateSession(info);
			android.app.Notification build = buildNotification(info);
			if (android.os.Build.VERSION.SDK_INT >= 29) {
				ForegroundStarter.startMediaPlayback(this, build);
			} else {
				startForeground(19786, build);
			}
			this.foreground = true;
			acquireLocks();
			current = this;
			// Reached only after the foreground start and locks succeeded. Any exception instead
			// stops the service and reports it through failSession.
			AndroidUtils.failSessionsById(epoch, null);
			return 2;
		} catch (Exception e) {
			stopSelf(i3);
			AndroidUtils.failSession(epoch, e);
			return 2;
		}
	}

}
