// Stand-in for the Flutter embedding's platform plugin: b.b.payload is the MethodChannel of the
// host's "flutter/platform" channel.
package io.flutter.plugin.platform;

import io.flutter.plugin.common.BinaryMessenger;

public final class c_2 {
    public final PlatformChannel b;

    public c_2(BinaryMessenger messenger) {
        this.b = new PlatformChannel(messenger);
    }
}
