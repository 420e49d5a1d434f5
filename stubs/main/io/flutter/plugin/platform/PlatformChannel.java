// Stand-in for the Flutter embedding's platform channel: holds the "flutter/platform" channel.
package io.flutter.plugin.platform;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class PlatformChannel {
    public final ChannelHolder b;

    public PlatformChannel(BinaryMessenger messenger) {
        this.b = new ChannelHolder(new MethodChannel(messenger, "flutter/platform"));
    }
}
