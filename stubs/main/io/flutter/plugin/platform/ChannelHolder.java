// Stand-in for the Flutter embedding's channel holder: payload is the channel it holds.
package io.flutter.plugin.platform;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelHolder {
    public final MethodChannel payload;

    public ChannelHolder(MethodChannel payload) {
        this.payload = payload;
    }
}
