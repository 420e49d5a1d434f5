// Stand-in for the Flutter embedding's platform plugin: platformChannel holds the host's
// "flutter/platform" channel.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.BinaryMessenger;

public final class PlatformPlugin {
    public final PlatformChannel platformChannel;

    public PlatformPlugin(BinaryMessenger messenger) {
        this.platformChannel = new PlatformChannel(messenger);
    }
}
