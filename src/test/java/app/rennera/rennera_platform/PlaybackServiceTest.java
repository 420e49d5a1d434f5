/*
 * Drives the playback foreground service through the rennera_platform channel. setPlaybackActive
 * starts or stops RenneraPlaybackService. updateMediaPlayback goes through
 * AndroidUtils.updatePlaybackState, which normalises the values into the static
 * RenneraPlaybackService.pendingState, and the service shows that state in its notification and
 * MediaSession. The tests also cover the start timeout, a failing start, and stop requests that
 * reach Dart only from the current session. Each test gets a fresh host that is closed afterwards.
 */
package app.rennera.rennera_platform;

import static console.AppHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.PowerManager;
import android.os.SystemClock;

import app.media.MediaPlaybackInfo;
import app.rennera.util.AndroidUtils;

import console.AppHost;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * The line AppHost records for one stop request sent from the app to Dart.
     */
    private static final String STOP = "<- rennera_platform onInterruption \"stopRequested\"";
    private AppHost host;

    @Before
    public void launch() {
        host = new AppHost(null);
    }

    @After
    public void close() {
        host.close();
    }

    private AppHost.Reply active(boolean active) {
        return host.call("rennera_platform", "setPlaybackActive", args("active", active));
    }

    @Test
    public void stateIsShownInNotificationAndSession() {
        // A non-map argument is refused with media_status.
        assertEquals("media_status", host.call("rennera_platform", "updateMediaPlayback", 5).code);
        active(true);
        host.call("rennera_platform", "updateMediaPlayback", args("active", true, "taskId", "t1",
                "title", "  Song ", "phase", "playing", "durationMs", 185000, "positionMs", 65000,
                "deviceCount", 9, "isMaster", true));
        Notification shown = host.notification();
        // The title is trimmed, 65000 and 185000 ms show as 1:05 and 3:05, and a device count of 9
        // is shown as 6.
        assertEquals("Song", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1:05 / 3:05 · 本机主控", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("正在播放 · 6 台设备", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("停止", shown.actions[0].title);
        MediaSession session = ((RenneraPlaybackService) host.service(RenneraPlaybackService.class)).mediaSession;
        // The session's current state is read by reflection from its private field.
        PlaybackState playback = ReflectionHelpers.getField(session, "mPlaybackState");
        assertEquals(PlaybackState.STATE_PLAYING, playback.getState());
        assertEquals(65000, playback.getPosition());
        // The service's list of items must match a fresh toList of the same pending state.
        assertEquals(RenneraPlaybackService.pendingState.toList(), ((RenneraPlaybackService) host.service(RenneraPlaybackService.class)).lastItems);

        // Ending playback keeps the notification with an ended text, moves the session to stopped
        // and deactivates it.
        host.call("rennera_platform", "updateMediaPlayback", args("active", false));
        assertEquals("播放已结束", host.notification().extras.getString(Notification.EXTRA_TEXT));
        playback = ReflectionHelpers.getField(session, "mPlaybackState");
        assertEquals(PlaybackState.STATE_STOPPED, playback.getState());
        assertFalse(session.isActive());
    }

    @Test
    public void stateIsNormalised() {
        // A whitespace-only title falls back to the empty default, "paused" becomes "preparing",
        // and a device count of 0 is raised to 1.
        AndroidUtils.updatePlaybackState(args("active", true, "title", " \t ", "phase", "paused",
                "durationMs", 5000, "positionMs", 9000, "deviceCount", 0));
        MediaPlaybackInfo info = RenneraPlaybackService.pendingState;
        assertEquals(MediaPlaybackInfo.EMPTY.title, info.title);
        assertEquals("preparing", info.phase);
        // The position is kept only while playing.
        assertEquals(0, info.positionMs);
        assertEquals(1, info.deviceCount);
        // A 600-character title is cut to 512. The negative duration becomes 0, and the position
        // is 0 as well.
        AndroidUtils.updatePlaybackState(args("active", true, "title", "x".repeat(600), "phase", "playing",
                "durationMs", -3, "positionMs", 9000));
        info = RenneraPlaybackService.pendingState;
        assertEquals(512, info.title.length());
        assertEquals(0, info.durationMs);
        assertEquals(0, info.positionMs);
        // The 9000 ms position is beyond the 5000 ms duration and is clamped to 5000.
        AndroidUtils.updatePlaybackState(args("active", true, "phase", "playing", "durationMs", 5000,
                "positionMs", 9000));
        assertEquals(5000, RenneraPlaybackService.pendingState.positionMs);
        // Inactive state clears pendingState entirely.
        AndroidUtils.updatePlaybackState(args("active", false));
        assertNull(RenneraPlaybackService.pendingState);
    }

    @Test
    public void serviceRunsInForegroundUntilPlaybackEnds() {
        // The reply is done as soon as the call returns, so the service is already in the
        // foreground.
        AppHost.Reply reply = active(true);
        assertTrue(reply.done);
        assertNull(reply.code);
        RenneraPlaybackService service = (RenneraPlaybackService) host.service(RenneraPlaybackService.class);
        // Pins the notification id the service uses for its foreground notification.
        assertEquals(19786, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(service.mediaSession.isActive());
        // While active, the service holds a wake lock and a Wi-Fi lock and keeps its session
        // active.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(service.wifiLock.isHeld());

        // Turning playback off stops the service, and the wake lock it took is released.
        assertNull(active(false).code);
        assertNull(host.service(RenneraPlaybackService.class));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void startThatNeverComesOrFailsAnswersAnError() {
        // With services held, the start never reaches the service. The call waits out a timeout of
        // at least 5000 ms of uptime and answers playback_service, leaving the service inactive.
        host.holdServices = true;
        long start = SystemClock.uptimeMillis();
        AppHost.Reply late = active(true);
        assertEquals("playback_service", late.code);
        assertTrue(SystemClock.uptimeMillis() - start >= 5000);
        assertFalse(RenneraPlaybackService.active);

        // Clearing the recorded starts makes the next started-service intent the one sent by this
        // call.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        AppHost.Reply reply = host.send("rennera_platform", "setPlaybackActive", args("active", true));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<RenneraPlaybackService> service =
                Robolectric.buildService(RenneraPlaybackService.class, intent).create();
        // startForeground is made to throw, and the reply carries that exception's message.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("no foreground"));
        service.startCommand(0, 1);
        // settle completes the pending reply now that the service's start command has run.
        host.settle(reply);
        assertEquals("playback_service", reply.code);
        assertEquals("no foreground", reply.message);
    }

    @Test
    public void stopFromNotificationOrSessionReachesDartUnlessStale() throws Exception {
        active(true);
        // Keeps the first session's stop intent and session callback so they can be replayed after
        // a restart.
        PendingIntent oldStop = host.notification().actions[0].actionIntent;
        MediaSession.Callback oldSession = host.sessionCallback();
        // The notification stop, session pause and session stop each send exactly one stop
        // request.
        host.device("notificationStop", "");
        host.device("sessionPause", "");
        host.device("sessionStop", "");
        List<String> calls = host.fromApp;
        assertEquals(List.of(STOP, STOP, STOP), calls);

        // Restarting playback makes a new session, so the kept intent and callback belong to a
        // stale one.
        active(false);
        active(true);
        oldStop.send();
        oldSession.onStop();
        // Advancing the clock lets any posted work run. There are still only three calls, so both
        // stale requests were dropped.
        host.advance(10);
        assertEquals(3, calls.size());
        // A stop from the current session still gets through.
        host.device("sessionStop", "");
        assertEquals(4, calls.size());
    }
}
