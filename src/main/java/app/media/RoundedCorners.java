/*
 * Thin static wrappers over WindowInsets.getRoundedCorner, one per screen corner, and over
 * AttachedSurfaceControl.applyTransactionOnDraw; they add no logic of their own.
 */
package app.media;

import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class RoundedCorners {
    /**
     * Null when the display reports no rounded corner at that position.
     */
    public static android.view.RoundedCorner getTopRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    public static android.view.RoundedCorner getTopLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    public static android.view.RoundedCorner getBottomLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
    }

    public static android.view.RoundedCorner getBottomRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
    }

    /**
     * The transaction is applied together with the next frame the attached surface draws.
     */
    public static void applyTransactionOnDraw(
            AttachedSurfaceControl control, SurfaceControl.Transaction transaction) {
        control.applyTransactionOnDraw(transaction);
    }
}
