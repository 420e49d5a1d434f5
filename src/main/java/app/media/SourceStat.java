/*
 * Value pair of a byte size and a modification time in milliseconds. Two instances are equal only
 * when both numbers match, and the hash combines the same two fields.
 */
package app.media;

/** Size and modification time of a source. */
public final class SourceStat {

    public final long sizeBytes;

    public final long modifiedMs;

    public SourceStat(long sizeBytes, long modifiedMs) {
        super();
        this.sizeBytes = sizeBytes;
        this.modifiedMs = modifiedMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SourceStat)) {
            return false;
        }
        SourceStat other = (SourceStat) o;
        // A size mismatch returns early; the time is compared only for equal sizes.
        if (sizeBytes != other.sizeBytes) {
            return false;
        }
        return modifiedMs == other.modifiedMs;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(sizeBytes);
        // Standard 31-multiplier combination, so instances that are equal by equals always hash
        // alike.
        result = (31 * result) + Long.hashCode(modifiedMs);
        return result;
    }

    @Override
    public final String toString() {
        return "SourceStat(" + "size=" + sizeBytes + ", modifiedMs=" + modifiedMs + ")";
    }

}
