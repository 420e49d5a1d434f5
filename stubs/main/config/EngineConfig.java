// Stand-in for the Flutter loader's application info: what the engine reads from the manifest.
package config;

public final class EngineConfig {
    public final String aotSharedLibraryName;
    public final String flutterAssetsDir;
    public final String networkPolicy;
    public final String nativeLibraryDir;
    public final boolean autoRegister;

    public EngineConfig(String aotSharedLibraryName, String flutterAssetsDir, String networkPolicy,
            String nativeLibraryDir, boolean autoRegister) {
        this.aotSharedLibraryName = aotSharedLibraryName;
        this.flutterAssetsDir = flutterAssetsDir;
        this.networkPolicy = networkPolicy;
        this.nativeLibraryDir = nativeLibraryDir;
        this.autoRegister = autoRegister;
    }
}
