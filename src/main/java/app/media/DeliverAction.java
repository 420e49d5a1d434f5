/*
 * Wraps a success reply as a no-argument function, so MainThreadDispatcher.dispatch can run it
 * inline or post it to the main thread.
 */
package app.media;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Passes [value] to the dispatcher's result as a success reply.
 */
public final class DeliverAction implements Function0 {

    public final MainThreadDispatcher dispatcher;

    public final Object value;

    public DeliverAction(MainThreadDispatcher dispatcher, Object value) {
        super();
        this.dispatcher = dispatcher;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        dispatcher.result.success(value);
        // Function0 requires a return value; dispatch discards it when it runs the block inline.
        return Unit.INSTANCE;
    }

}
