package app.media;

import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delivers a single reply through [result] on the main thread. Only the first
 * call to [success] or [error] is delivered; later calls are dropped. Callers
 * already on the main thread run the reply synchronously.
 */
public final class MainThreadDispatcher {

    public final MethodChannel.Result result;

    public final MediaChannelHandler handler;

    public final AtomicBoolean delivered = new AtomicBoolean(false);

    public MainThreadDispatcher(MediaChannelHandler handler, MethodChannel.Result result) {
        super();
        this.handler = handler;
        this.result = result;
    }

    public final void dispatch(Function0 block) {
        // The flag is set before the block runs. A reply that throws still counts as delivered,
        // and no second reply can follow.
        if (!delivered.compareAndSet(false, true)) {
            return;
        }
        // Same looper means the caller is on the main thread. Otherwise the reply is posted to the
        // main handler.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            block.invoke();
        } else {
            handler.mainHandler.post(new MainHandlerTask(2, block));
        }
    }

    public final void error(String code, String message) {
        dispatch(new ErrorAction(this, code, message));
    }

    public final void success(Object value) {
        dispatch(new DeliverAction(this, value));
    }

}
