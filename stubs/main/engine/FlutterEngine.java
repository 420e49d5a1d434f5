// Stand-in for the Flutter engine (io.flutter.embedding.engine.FlutterEngine), which is the host
// and not served here. It keeps the plugin registry, the native interface and the messenger:
// a call the Dart side sends on a channel reaches the handler set for it and its reply comes
// back; a call the app makes with invokeMethod reaches the Dart side's listener. Messages pass as
// objects: no codec.
package engine;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class FlutterEngine {
    public final FlutterJNI jni = new FlutterJNI();
    public final List<FlutterPlugin> plugins = new ArrayList<>();
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** The Dart side: hears each call the app makes, with its channel. */
    public BiConsumer<String, MethodCall> dart;
    public final BinaryMessenger messenger = new BinaryMessenger() {
        @Override
        public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result reply) {
            if (dart != null) {
                dart.accept(channel, call);
            }
        }
    };
    public final FlutterPlugin.FlutterPluginBinding binding;

    public FlutterEngine(Context context) {
        this.binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger);
    }

    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    /** The Dart side's call on a channel; a channel with no handler answers not implemented. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
