/*
 * Immutable value with numeric major, minor and patch parts and a suffix string; the constructor
 * stores them unchecked.
 */
package version;

public final class SemanticVersion {
    public final int major;
    public final int minor;
    public final int patch;
    public final String suffix;

    public SemanticVersion(int major, int minor, int patch, String suffix) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.suffix = suffix;
    }
}
