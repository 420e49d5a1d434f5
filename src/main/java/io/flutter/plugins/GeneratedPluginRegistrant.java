/*
 * Adds one new PlaybackManager to the given engine, so each call registers a fresh instance.
 */
package io.flutter.plugins;

import app.media.PlaybackManager;

import engine.FlutterEngine;

/**
 * The app's plugin list, registered with the engine on start.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
        engine.addPlugin(new PlaybackManager());
    }
}
