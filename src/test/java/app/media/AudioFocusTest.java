/*
 * Exercises PlaybackManager's audio-focus handling end to end through AppHost. Tests call methods
 * on the platform channel, inject device events with host.device, advance the clock, and read the
 * last onInterruption reason Dart received. The tests expect focus value -3 to duck, -1 and -2 to
 * lose focus and 1 to regain it. Main focus and preview focus are separate paths, and native
 * output preparation lets the app adopt a newly appeared player as its own.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.SystemClock;

import app.rennera.rennera_platform.RenneraPlaybackService;

import console.AppHost;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {
    private AppHost host;
    private PlaybackManager manager;
    private AudioManager audio;

    @Before
    public void launch() {
        host = new AppHost(null);
        // The engine's first plugin is the PlaybackManager added by GeneratedPluginRegistrant.
        manager = (PlaybackManager) host.activity.engine.plugins.get(0);
        audio = host.activity.getSystemService(AudioManager.class);
    }

    @After
    public void close() {
        host.close();
    }

    private AppHost.Reply call(String method, Object arguments) {
        return host.call("rennera_platform", method, arguments);
    }

    private String last() {
        List<String> calls = host.fromApp;
        // Returns null when Dart has received nothing yet; otherwise the last message with the
        // onInterruption prefix removed, which leaves the quoted reason.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).replace("<- rennera_platform onInterruption ", "");
    }

    @Test
    public void mainFocusFollowsTheSystem() throws Exception {
        // Resuming before any focus was acquired answers false.
        assertEquals(false, call("resumeLocalAudioFocus", null).value);
        call("setPlaybackActive", Map.of("active", true));
        assertEquals(true, call("acquireAudioFocus", null).value);
        assertEquals("\"audioFocusGained\"", last());
        host.device("focus", "-3");
        assertEquals("\"audioFocusDucked\"", last());
        host.device("focus", "1");
        assertEquals("\"audioFocusGained\"", last());
        host.device("focus", "-2");
        assertEquals("\"audioFocusLost\"", last());
        // After a loss, resumeLocalAudioFocus takes focus back and reports a gain.
        assertEquals(true, call("resumeLocalAudioFocus", null).value);
        assertEquals("\"audioFocusGained\"", last());

        call("releaseAudioFocus", null);
        // Release abandons the focus request and leaves no playback service running.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertNull(host.service(RenneraPlaybackService.class));
        call("setPlaybackActive", Map.of("active", true));
        // A failed system request makes acquire answer false and leaves no stored focusRequest.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals(false, call("acquireAudioFocus", null).value);
        assertNull(manager.focusRequest);
    }

    @Test
    public void focusIsTakenBackOnceTheOtherPlayerStops() throws Exception {
        call("setPlaybackActive", Map.of("active", true));
        call("acquireAudioFocus", null);
        // Player 7 appears while preparation is open, so ending it with success adopts 7 as the
        // app's own output.
        int token = (Integer) call("beginNativeOutputPreparation", null).value;
        host.device("players", "7");
        call("endNativeOutputPreparation", Map.of("token", token, "success", true));
        host.device("focus", "-1");
        assertEquals("\"audioFocusLost\"", last());
        // Another player, 9, appears and goes away again. Focus is taken back only some time after
        // 600 ms and by 1000 ms, so the state is still lost at the first check and gained at the
        // second.
        host.device("players", "7,9");
        host.device("players", "7");
        host.advance(600);
        assertEquals("\"audioFocusLost\"", last());
        host.advance(400);
        assertEquals("\"audioFocusGained\"", last());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, manager.focusState);
    }

    @Test
    public void previewFocusOnlyWithoutMainPlayback() throws Exception {
        assertEquals(true, call("acquirePreviewAudioFocus", null).value);
        assertEquals("\"previewFocusGained\"", last());
        // Keeps the preview request's listener so it can be fired again after release.
        AudioManager.OnAudioFocusChangeListener old = shadowOf(audio).getLastAudioFocusRequest().listener;
        host.device("focus", "-3");
        assertEquals("\"previewFocusDucked\"", last());
        host.device("focus", "-1");
        assertEquals("\"previewFocusLost\"", last());
        call("releasePreviewAudioFocus", null);
        // A gain delivered to the released listener is ignored, so the last message stays
        // previewFocusLost.
        old.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.advance(10);
        assertEquals("\"previewFocusLost\"", last());

        call("setPlaybackActive", Map.of("active", true));
        // Preview focus is refused while main playback is active, and also while main focus is
        // held without playback.
        assertEquals(false, call("acquirePreviewAudioFocus", null).value);
        call("setPlaybackActive", Map.of("active", false));
        call("acquireAudioFocus", null);
        assertEquals(false, call("acquirePreviewAudioFocus", null).value);
    }

    @Test
    public void outputPreparationAdoptsAStablePlayer() throws Exception {
        call("setPlaybackActive", Map.of("active", true));
        call("acquireAudioFocus", null);
        int token = (Integer) call("beginNativeOutputPreparation", null).value;
        host.device("players", "7");
        long start = SystemClock.uptimeMillis();
        call("endNativeOutputPreparation", Map.of("token", token, "success", true));
        // With a stable player already present, ending preparation takes exactly 200 ms of clock
        // time before adopting it.
        assertEquals(200, SystemClock.uptimeMillis() - start);
        assertEquals(7, manager.focusedConfiguration.getPlayerInterfaceId());
        assertTrue(manager.outputReady);

        // A stale token changes nothing; with no new player the check gives up after six polls.
        token = (Integer) call("beginNativeOutputPreparation", null).value;
        // Token minus one is stale, so the call is ignored and preparation stays open.
        call("endNativeOutputPreparation", Map.of("token", token - 1, "success", false));
        assertTrue(manager.outputPreparing);
        start = SystemClock.uptimeMillis();
        call("endNativeOutputPreparation", Map.of("token", token, "success", true));
        // With no new player, the check ends after 500 ms and clears both the focused
        // configuration and the preparing flag.
        assertEquals(500, SystemClock.uptimeMillis() - start);
        assertNull(manager.focusedConfiguration);
        assertFalse(manager.outputPreparing);
    }

    @Test
    public void outputChangesReachDartDuringPlayback() throws Exception {
        // A noisy event while playback is inactive sends nothing to Dart.
        host.device("noisy", "");
        assertNull(last());
        call("setPlaybackActive", Map.of("active", true));
        host.device("noisy", "");
        assertEquals("\"audioOutputChanged\"", last());
        // The first outputAdded for id 8 reaches Dart as the second message, while a repeat of the
        // same id sends nothing more.
        host.device("outputAdded", "8");
        assertEquals(2, host.fromApp.size());
        host.device("outputAdded", "8");
        assertEquals(2, host.fromApp.size());
    }
}
