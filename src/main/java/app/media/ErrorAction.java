/*
 * Wraps an error reply as a no-argument function, so MainThreadDispatcher.dispatch can run it
 * inline on the main thread or post it there from another thread.
 */
package app.media;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Passes [code] and [message] to the dispatcher's result as an error reply.
 */
public final class ErrorAction implements Function0 {

    public final MainThreadDispatcher dispatcher;

    public final String code;

    public final String message;

    public ErrorAction(MainThreadDispatcher dispatcher, String code, String message) {
        super();
        this.dispatcher = dispatcher;
        this.code = code;
        this.message = message;
    }

    @Override
    public final Object invoke() {
        // The reply carries only the code and message; the details argument is always null.
        dispatcher.result.error(code, message, null);
        return Unit.INSTANCE;
    }

}
