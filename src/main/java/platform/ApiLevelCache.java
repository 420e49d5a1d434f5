/*
 * Reads the device's SDK version once, when the class initializes.
 */
package platform;

import android.os.Build;

public final class ApiLevelCache {
    public static final Integer apiLevel = Build.VERSION.SDK_INT;
}
