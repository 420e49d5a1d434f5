// Stand-in for the Flutter loader's manifest meta-data keys that the engine config reads.
package engine;

public enum EngineMetadata {
    PRIMARY_ENGINE("io.flutter.embedding.engine.loader.FlutterLoader.aot-shared-library-name"),
    FALLBACK_ENGINE("io.flutter.aot-shared-library-name"),
    PROBE("io.flutter.embedding.engine.loader.FlutterLoader.vm-snapshot-data"),
    PROBE_ALT("io.flutter.embedding.engine.loader.FlutterLoader.isolate-snapshot-data"),
    PRIMARY_APP("io.flutter.embedding.engine.loader.FlutterLoader.flutter-assets-dir"),
    FALLBACK_APP("io.flutter.flutter-assets-dir");

    public final String key;

    EngineMetadata(String key) {
        this.key = key;
    }
}
