package app.media;

import functions.BooleanSupplier;

import kotlin.Unit;

/**
 * Passes [value] to the dispatcher's result as a success reply.
 */
public final class DeliverAction implements BooleanSupplier {

    public final MainThreadDispatcher dispatcher;

    public final Object value;

    public DeliverAction(MainThreadDispatcher dispatcher, Object value) {
        super();
        this.dispatcher = dispatcher;
        this.value = value;
    }

    @Override
    public final Object run() {
        // Runs only when this is the dispatcher's first reply. Unit fills the Object result.
        dispatcher.result.success(value);
        return Unit.INSTANCE;
    }

}
