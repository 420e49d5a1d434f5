/*
 * Starts MainActivity through AppHost and checks that both method channels answer. Destroying the
 * activity must tear down playback and detach the plugin, and the auto-register metadata flag must
 * be able to keep plugins from being added.
 */
package app.rennera.rennera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import app.media.PlaybackManager;
import app.rennera.rennera_platform.RenneraPlaybackService;

import console.AppHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityAnswersBothChannels() {
        AppHost host = new AppHost(null);
        // initialize completes within the call and answers neither an error nor a value.
        AppHost.Reply initialize = host.call("rennera_platform", "initialize", null);
        assertTrue(initialize.done);
        assertNull(initialize.code);
        assertNull(initialize.value);
        // Unknown method names are reported as not implemented on both channels, not as errors.
        assertFalse(host.call("rennera_platform", "nope", null).implemented);
        assertFalse(host.call("rennera_media_scan", "nope", null).implemented);
        PlaybackManager manager = (PlaybackManager) host.activity.engine.plugins.get(0);
        assertTrue(host.activity.engine.jni.width > 0);
        assertTrue(host.activity.engine.jni.density > 0);

        // Destroying the activity detaches the plugin: playback ends and both channels go quiet.
        host.call("rennera_platform", "setPlaybackActive", Map.of("active", true));
        host.close();
        assertTrue(host.activity.engine.handlers.isEmpty());
        assertFalse(manager.engineAttached);
        assertFalse(manager.multicastLock.isHeld());
        assertTrue(manager.executor.isShutdown());
        assertFalse(RenneraPlaybackService.active);
    }

    @Test
    public void autoRegisterFlagOffLeavesThePluginsOut() throws Exception {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The flag is set in the metadata before the activity is built; with it false the engine
        // gets no plugins.
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("io.flutter.automatically-register-plugins", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, activity.engine.plugins.size());
    }
}
