// Stand-in for the Flutter embedding's BinaryMessenger. Messages pass as objects, with no codec:
// a channel's handler is set by name, and send carries a call from the app to the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
