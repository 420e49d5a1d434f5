/*
 * Checks AndroidUtils.loadEngineConfig and isContentSizingEnabled against the application's
 * manifest metadata, which each test rewrites through Robolectric's mutable package info. The xml
 * helper looks up an XML resource id by name for the network-policy entry.
 */
package app.rennera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import config.EngineConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineConfigTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ApplicationInfo info = shadowOf(app.getPackageManager())
            .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;

    int xml(String name) {
        // getIdentifier answers 0 when no resource has that name.
        return app.getResources().getIdentifier(name, "xml", app.getPackageName());
    }

    @Test
    public void readsMetaDataNetworkPolicyAndLibraryDir() {
        info.metaData = new Bundle();
        info.metaData.putString("io.flutter.aot-shared-library-name", "libfallback.so");
        // Both asset-directory keys are set, and the loader-scoped key wins over the plain one.
        info.metaData.putString("io.flutter.embedding.engine.loader.FlutterLoader.flutter-assets-dir", "primary");
        info.metaData.putString("io.flutter.flutter-assets-dir", "fallback");
        info.metaData.putInt("io.flutter.network-policy", xml("network_policy"));
        info.nativeLibraryDir = "/data/app/lib";
        EngineConfig config = AndroidUtils.loadEngineConfig(app);
        assertEquals("libfallback.so", config.aotSharedLibraryName);
        assertEquals("primary", config.flutterAssetsDir);
        // The policy XML is turned into a JSON array holding one [domain, flag, flag] triple for
        // each entry.
        assertEquals("[[\"example.com\",true,true],[\"api.example.com\",false,true],[\"other.org\",false,false]]",
                config.networkPolicy);
        assertEquals("/data/app/lib", config.nativeLibraryDir);
        // Auto-registration is on when the flag is absent.
        assertTrue(config.autoRegister);
    }

    @Test
    public void missingMetaDataBadPolicyAndContentSizing() {
        // With no metadata bundle, every optional value is null and loading does not throw.
        info.metaData = null;
        EngineConfig config = AndroidUtils.loadEngineConfig(app);
        assertNull(config.aotSharedLibraryName);
        assertNull(config.flutterAssetsDir);
        assertNull(config.networkPolicy);
        assertTrue(config.autoRegister);
        assertFalse(AndroidUtils.isContentSizingEnabled(app));
        info.metaData = new Bundle();
        info.metaData.putBoolean("io.flutter.embedding.android.EnableContentSizing", true);
        assertTrue(AndroidUtils.isContentSizingEnabled(app));
        info.metaData.putInt("io.flutter.network-policy", xml("bad_policy"));
        // A malformed policy file makes loading fail with IllegalStateException and this message
        // instead of returning a config.
        assertEquals("Expected text", assertThrows(IllegalStateException.class, () -> AndroidUtils.loadEngineConfig(app)).getMessage());
    }
}
