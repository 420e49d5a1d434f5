// Stand-in for the Flutter activity (the host of the Flutter engine, not served here). On create
// it makes the engine, registers the generated plugins when the engine config's auto-register
// flag is set, attaches itself to the ActivityAware plugins and sends the display metrics; it
// hands permission results to the plugins' listeners. On destroy it detaches the activity and
// the engine's plugins.
package host;

import android.app.Activity;
import android.os.Bundle;

import app.rennera.util.AndroidUtils;

import engine.FlutterEngine;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class HostActivity extends Activity implements ActivityPluginBinding {
    public FlutterEngine engine;
    public final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        if (AndroidUtils.loadEngineConfig(this).autoRegister) {
            AndroidUtils.registerGeneratedPlugins(engine);
        }
        for (FlutterPlugin plugin : engine.plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(this);
            }
        }
        AndroidUtils.updateDisplayMetrics(this, engine);
    }

    @Override
    protected void onDestroy() {
        for (FlutterPlugin plugin : engine.plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        engine.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    @Override
    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.remove(listener);
    }
}
