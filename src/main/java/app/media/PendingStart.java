/*
 * Immutable value pairing an epoch number with a completion function. Two instances are equal only
 * when both epochs match and the completions are equal by their own equals.
 */
package app.media;

import kotlin.jvm.functions.Function1;

public final class PendingStart {
    public final long epoch;
    public final Function1 completion;

    public PendingStart(long epoch, Function1 completion) {
        this.epoch = epoch;
        this.completion = completion;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof PendingStart) {
            PendingStart p = (PendingStart) o;
            return epoch == p.epoch && this.completion.equals(p.completion);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes both fields: completion hash plus 31 times the epoch hash. For example, epoch 1
        // gives Long.hashCode 1, so the result is the completion hash plus 31.
        return this.completion.hashCode() + (Long.hashCode(this.epoch) * 31);
    }

    @Override
    public final String toString() {
        return "PendingStart(epoch=" + this.epoch + ", completion=" + this.completion + ")";
    }
}
