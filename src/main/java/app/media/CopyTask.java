/*
 * Copies a content Uri into a new local file on a worker thread and refuses the result if the
 * source changed. It checks the size and modification time against the expected values and creates
 * the destination only if it is absent. It then streams the data, checking for cancellation before
 * each read. After the streams are closed it queries the source again. The outcome goes into Ref
 * holders, and a CopyCompletion is posted to the main handler to report it.
 */
package app.media;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import app.rennera.util.AndroidUtils;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class CopyTask implements Runnable {
    public final boolean audition;
    public final SpannableTask state;
    public final Long expectedModified;
    public final Uri uri;
    public final MediaChannelHandler source;
    public final Long expectedSize;
    public final File destination;
    public final MainThreadDispatcher listener;

    public CopyTask(boolean audition, SpannableTask state, MediaChannelHandler source, Uri uri,
                      Long expectedSize, Long expectedModified, File destination, MainThreadDispatcher listener) {
        this.audition = audition;
        this.state = state;
        this.source = source;
        this.uri = uri;
        this.expectedSize = expectedSize;
        this.expectedModified = expectedModified;
        this.destination = destination;
        this.listener = listener;
    }

    @Override
    public final void run() {
        MediaChannelHandler handler = this.source;
        // While the copy runs, the open input stream is published here so it can be reached
        // through the shared state.
        AtomicReference atomicInput = (AtomicReference) state.url;
        Handler mainHandler = handler.mainHandler;
        // These holders are handed to CopyCompletion, which reads them after the post.
        BooleanRef createdFlag = new BooleanRef();
        BooleanRef completedFlag = new BooleanRef();
        ObjectRef errorCode = new ObjectRef();
        errorCode.element = "copy_failed";
        ObjectRef errorMessage = new ObjectRef();
        // The default failure text depends only on the preview flag. The catch blocks below can
        // replace it.
        errorMessage.element = audition ? "\u65e0\u6cd5\u51c6\u5907\u8bd5\u542c\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u548c\u5269\u4f59\u7a7a\u95f4" : "\u65e0\u6cd5\u52a0\u5165\u8be5\u8d44\u6e90\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u548c\u5269\u4f59\u7a7a\u95f4";
        try {
            state.throwIfCancelled();
            CancellationSignal signal = (CancellationSignal) state.language;
            SourceStat info = handler.queryFileInfo(this.uri, signal);
            long sizeBytes = info.sizeBytes;
            // A null expected size counts as a change, so the copy fails with source_changed
            // instead of continuing without a check.
            if (expectedSize == null || sizeBytes != expectedSize.longValue()) {
                throw new SourceChangedException();
            }
            long modifiedMs = info.modifiedMs;
            Long expectedModifiedValue = this.expectedModified;
            if (expectedModifiedValue == null || modifiedMs != expectedModifiedValue.longValue()) {
                throw new SourceChangedException();
            }
            // If the file already exists, the IllegalArgumentException reaches the generic catch
            // as copy_failed. createdFlag stays false, so the existing file is not deleted.
            if (!this.destination.createNewFile()) {
                throw new IllegalArgumentException("destination exists");
            }
            createdFlag.element = true;
            android.content.ContentResolver resolver = handler.context.getContentResolver();
            AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(this.uri, "r", signal);
            if (descriptor == null) {
                throw new SourceChangedException();
            }
            try {
                FileInputStream input = descriptor.createInputStream();
                try {
                    atomicInput.set(input);
                    try {
                        FileOutputStream output = new FileOutputStream(this.destination);
                        try {
                            // The buffer is 131072 bytes, or 128 KiB, per read.
                            byte[] buffer = new byte[131072];
                            long total = 0L;
                            while (true) {
                                state.throwIfCancelled();
                                int read = input.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                total += read;
                                // The source grew while it was being copied
                                if (total > sizeBytes) {
                                    // Example: if 1000 bytes were expected and reads reach 1024,
                                    // the copy stops before writing the extra chunk.
                                    throw new SourceChangedException();
                                }
                                output.write(buffer, 0, read);
                            }
                            state.throwIfCancelled();
                            // A short stream also fails. For example, 900 bytes read against 1000
                            // expected gives source_changed.
                            if (total != sizeBytes) {
                                throw new SourceChangedException();
                            }
                        } catch (Throwable outputError) {
                            // On failure the output is closed with any close error attached as
                            // suppressed, and the original error is rethrown. Only the success
                            // path reaches the plain close below.
                            AndroidUtils.closeWithSuppressed(output, outputError);
                            throw outputError;
                        }
                        output.close();
                    } finally {
                        // Clear the shared stream unless another one has replaced it meanwhile
                        while (!atomicInput.compareAndSet(input, null) && atomicInput.get() == input) {
                        }
                    }
                } catch (Throwable inputError) {
                    AndroidUtils.closeWithSuppressed(input, inputError);
                    throw inputError;
                }
                input.close();
            } catch (Throwable descriptorError) {
                AndroidUtils.closeWithSuppressed(descriptor, descriptorError);
                throw descriptorError;
            }
            descriptor.close();
            // The source is queried again after all streams are closed. Any difference from the
            // first SourceStat means the copy may mix old and new content.
            if (!handler.queryFileInfo(this.uri, signal).equals(info)) {
                throw new SourceChangedException();
            }
            // A cancel that arrives after verification still leaves completedFlag false, so the
            // file is deleted.
            state.throwIfCancelled();
            completedFlag.element = true;
        } catch (SourceChangedException changed) {
            errorCode.element = "source_changed";
            errorMessage.element = "文件已变化或不再存在，请刷新扫描列表";
        } catch (SecurityException securityExc) {
            errorCode.element = "copy_permission";
            errorMessage.element = "无法读取该媒体，请重新授权或手动添加";
        } catch (Exception exception) {
            // The default copy_failed error is reported
        } finally {
            // Only a file this run created is removed, and only when the copy did not finish.
            if ((!completedFlag.element) && createdFlag.element) {
                this.destination.delete();
            }
            CopyCompletion completion =
                    new CopyCompletion(
                            audition,
                            handler,
                            state,
                            createdFlag,
                            this.destination,
                            listener,
                            completedFlag,
                            errorCode,
                            errorMessage
                    );
            // The post happens in finally, so the listener and waiters are answered on every exit
            // path, including errors that are not caught here.
            mainHandler.post(completion);
        }
    }
}
