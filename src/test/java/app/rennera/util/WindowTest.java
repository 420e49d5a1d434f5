package app.rennera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayAdjustments;
import android.view.DisplayInfo;
import android.view.RoundedCorner;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import app.media.PlaybackStateRunnable;
import app.media.RoundedCorners;

import compat.RoundedCornerInfo;

import console.AppHost;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    @Test
    public void displayMetricsSystemUiAndSystemChrome() {
        AppHost host = new AppHost(null);
        FlutterJNI jni = host.activity.engine.jni;
        Rect bounds = host.activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        assertEquals(bounds.width(), jni.width, 0);
        assertEquals(bounds.height(), jni.height, 0);
        assertEquals(host.activity.getResources().getDisplayMetrics().density, jni.density, 0);
        Window window = host.activity.getWindow();
        AndroidUtils.setSystemUiHidden(window, false);
        assertFalse(window.decorFitsSystemWindows());
        AndroidUtils.setSystemUiHidden(window, true);
        assertTrue(window.decorFitsSystemWindows());
        PlatformPlugin platform = new PlatformPlugin(host.activity.engine.messenger);
        new PlaybackStateRunnable(platform, 4 | 2, 1).run();
        new PlaybackStateRunnable(platform, 2, 1).run();
        assertEquals(List.of("<- flutter/platform SystemChrome.systemUIChange [false]",
                "<- flutter/platform SystemChrome.systemUIChange [true]"), host.fromApp);
    }

    @Test
    public void cornersActivityLookupAndFlagIndex() {
        DisplayInfo info = new DisplayInfo();
        info.roundedCorners = new android.view.RoundedCorners(new RoundedCorner(0), new RoundedCorner(1),
                new RoundedCorner(2, 9, 91, 191), new RoundedCorner(3));
        Display display = new Display(DisplayManagerGlobal.getInstance(), 99, info, (DisplayAdjustments) null);
        RoundedCornerInfo corner = AndroidUtils.getRoundedCornerInfo(display, 2);
        assertEquals(2, corner.position);
        assertEquals(9, corner.radius);
        assertEquals(new Point(91, 191), corner.center);
        assertNull(AndroidUtils.getRoundedCornerInfo(display, 3));
        WindowInsets insets = new WindowInsets.Builder().setRoundedCorner(1, new RoundedCorner(1, 5, 95, 5)).build();
        assertEquals(5, RoundedCorners.getTopRightCorner(insets).getRadius());
        assertNull(RoundedCorners.getTopLeftCorner(insets));

        AppHost host = new AppHost(null);
        assertSame(host.activity, AndroidUtils.findActivity(new ContextWrapper(new ContextWrapper(host.activity))));
        assertNull(AndroidUtils.findActivity(RuntimeEnvironment.getApplication()));
        assertNull(AndroidUtils.findActivity(null));
        host.activity.engine.jni.width = 0;
        AndroidUtils.updateDisplayMetrics(RuntimeEnvironment.getApplication(), host.activity.engine);
        assertEquals(0, host.activity.engine.jni.width, 0);

        assertEquals(0, AndroidUtils.flagToIndex(1));
        assertEquals(5, AndroidUtils.flagToIndex(32));
        assertEquals(9, AndroidUtils.flagToIndex(512));
        assertEquals("type needs to be >= FIRST and <= LAST, type=3",
                assertThrows(IllegalArgumentException.class, () -> AndroidUtils.flagToIndex(3)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> AndroidUtils.flagToIndex(0));
    }
}
