/*
 * Runs on the main thread once a copy attempt has ended, and turns the worker's shared flags into
 * a single reply to the listener. It first clears the handler's preview or regular task slot, but
 * only while that slot still holds this task's state. It then chooses between cancellation,
 * success and the recorded error, with preview cancellation checked first. Last, it sends success
 * to every dispatcher queued in the state's list and empties that list.
 */
package app.media;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class CopyCompletion implements Runnable {
    /**
     * The Ref holders are the same objects CopyTask filled on the worker thread, so this class
     * reads the final values through them.
     */
    public final BooleanRef completed;
    public final boolean audition;
    public final ObjectRef errorCode;
    public final SpannableTask state;
    public final ObjectRef errorMessage;
    public final File destination;
    public final MainThreadDispatcher listener;
    public final MediaChannelHandler source;
    public final BooleanRef created;

    public CopyCompletion(boolean audition, MediaChannelHandler source, SpannableTask state, BooleanRef created, File destination,
                            MainThreadDispatcher listener, BooleanRef completed, ObjectRef errorCode, ObjectRef errorMessage) {
        this.audition = audition;
        this.source = source;
        this.state = state;
        this.created = created;
        this.destination = destination;
        this.listener = listener;
        this.completed = completed;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        MediaChannelHandler handler = this.source;
        if (audition) {
            // This is an identity check, so a newer task already stored in the slot is not
            // detached by an older task finishing.
            if (handler.previewCopyTask == state) {
                handler.previewCopyTask = null;
            }
        } else {
            if (handler.copyTask == state) {
                handler.copyTask = null;
            }
        }
        // A cancelled preview wins even over a finished copy, so a fully copied preview file is
        // still deleted when the cancel flag is set.
        if (audition && ((AtomicBoolean) state.spans).get()) {
            if (this.created.element) {
                this.destination.delete();
            }
            this.listener.error("copy_cancelled", "已取消试听");
        } else if (this.completed.element) {
            this.listener.success(null);
        } else if (((AtomicBoolean) state.spans).get()) {
            this.listener.error("copy_cancelled", "已取消加入");
        } else {
            // This holds either the default failure code set by CopyTask or the more specific one
            // its catch blocks wrote.
            this.listener.error((String) this.errorCode.element, (String) this.errorMessage.element);
        }
        // Release everyone who was waiting for this copy
        ArrayList pending = (ArrayList) state.text;
        // The size is read once before the loop.
        int size = pending.size();
        int index = 0;
        while (index < size) {
            Object waiting = pending.get(index);
            index++;
            ((MainThreadDispatcher) waiting).success(null);
        }
        ((ArrayList) state.text).clear();
    }
}
