/*
 * Pairs one consumer with one activity: accept records the layout as lastInfo and then posts the
 * consumer call to the entry's executor, so the consumer runs wherever that executor runs it.
 */
package app.lifecycle;

import dispatch.CallbackExecutor;

import host.LayoutConsumer;

import layout.LayoutInfo;

/**
 * One listener of one activity. It keeps the last layout and hands each layout to its consumer
 * through its executor.
 */
public final class ListenerEntry {
    public final android.app.Activity activity;
    public final CallbackExecutor executor;
    public final LayoutConsumer consumer;
    public LayoutInfo lastInfo;

    public ListenerEntry(android.app.Activity activity, CallbackExecutor executor, LayoutConsumer consumer) {
        this.activity = activity;
        this.executor = executor;
        this.consumer = consumer;
    }

    public final void accept(LayoutInfo info) {
        // lastInfo is set before dispatch, so it already holds the newest layout while the
        // executor's task is still pending.
        this.lastInfo = info;
        this.executor.execute(() -> this.consumer.accept(info));
    }
}
