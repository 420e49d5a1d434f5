// Stand-in for the Flutter engine's native interface: keeps the display metrics it is given and
// logs the engine's messages.
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    public float width;
    public float height;
    public float density;

    public static void log(String message) {
        Log.i("flutter", message);
    }

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }
}
