/*
 * Tracks layout listeners per activity as entries, each pairing an activity, an executor and a
 * consumer. The bridge is asked to register an activity when its first listener arrives and to
 * unregister it once its last listener is removed. Adding and removing both run under one static
 * reentrant lock. The copy-on-write list keeps iteration from failing on concurrent changes. When
 * there is no bridge, or the context is not an activity, the listener at once receives layout info
 * with an empty list.
 */
package app.lifecycle;

import java.util.Iterator;

import backend.LayoutBackend;

import dispatch.CallbackExecutor;

import host.LayoutConsumer;

import kotlin.Unit;
import kotlin.collections.EmptyList;

import layout.LayoutInfo;

public final class ActivityWindowTracker implements LayoutBackend {
    public static volatile ActivityWindowTracker instance;
    public static final java.util.concurrent.locks.ReentrantLock lock;

    /**
     * Null when the tracker is built without a bridge; the listener methods then do no tracking.
     */
    public final LayoutComponent component;
    public final java.util.concurrent.CopyOnWriteArrayList entries;

    static {
        lock = new java.util.concurrent.locks.ReentrantLock();
    }

    public ActivityWindowTracker(ActivityBridge bridge) {
        this.component = bridge;
        this.entries = new java.util.concurrent.CopyOnWriteArrayList();
        if (bridge != null) {
            bridge.setCallback(new TrackerCallback(0, this));
        }
    }

    @Override
    public final void removeListener(LayoutConsumer listener) {
        lock.lock();
        try {
            if (this.component == null) {
                return;
            }
            java.util.ArrayList matches = new java.util.ArrayList();
            Iterator it = this.entries.iterator();
            while (it.hasNext()) {
                ListenerEntry entry = (ListenerEntry) it.next();
                // Consumers are matched by reference, and every entry for that consumer is
                // removed, across all activities.
                if (entry.consumer == listener) {
                    matches.add(entry);
                }
            }
            this.entries.removeAll(matches);
            Iterator it2 = matches.iterator();
            removed:
            while (it2.hasNext()) {
                android.app.Activity next = ((ListenerEntry) it2.next()).activity;
                // Only unregister the activity once no remaining entry refers to it.
                if (!this.entries.isEmpty()) {
                    Iterator it3 = this.entries.iterator();
                    while (it3.hasNext()) {
                        if (((ListenerEntry) it3.next()).activity.equals(next)) {
                            // Another entry still uses this activity, so the loop moves to the
                            // next removed entry without unregistering.
                            continue removed;
                        }
                    }
                }
                LayoutComponent component = this.component;
                if (component != null) {
                    ((ActivityBridge) component).unregister(next);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void addListener(android.content.Context context, CallbackExecutor executor, LayoutConsumer listener) {
        boolean registered = false;
        Object result = null;
        // A context that is not an activity skips the lock and falls through to the empty-info
        // reply at the end.
        android.app.Activity activity = context instanceof android.app.Activity ? (android.app.Activity) context : null;
        EmptyList emptyItems = EmptyList.INSTANCE;
        if (activity != null) {
            lock.lock();
            try {
                LayoutComponent component = this.component;
                if (component == null) {
                    // With no bridge the listener is answered at once; the finally block still
                    // releases the lock.
                    listener.accept(new LayoutInfo(emptyItems));
                    return;
                }
                if (!this.entries.isEmpty()) {
                    Iterator it = this.entries.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        // Activities are compared with equals; registered means the bridge is
                        // already tracking this activity.
                        if (((ListenerEntry) it.next()).activity.equals(activity)) {
                            registered = true;
                            break;
                        }
                    }
                }
                ListenerEntry newEntry = new ListenerEntry(activity, executor, listener);
                // The entry is appended before the search below, so that scan from the front finds
                // the oldest entry for the activity, not the new one.
                this.entries.add(newEntry);
                if (registered) {
                    Object found;
                    Iterator it2 = this.entries.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            found = null;
                            break;
                        }
                        Object next = it2.next();
                        if (activity.equals(((ListenerEntry) next).activity)) {
                            found = next;
                            break;
                        }
                    }
                    ListenerEntry previousEntry = (ListenerEntry) found;
                    LayoutInfo lastInfo = null;
                    if (previousEntry != null) {
                        // lastInfo stays null until a layout has been recorded on that entry, and
                        // then nothing is replayed.
                        lastInfo = previousEntry.lastInfo;
                    }
                    // Replay the last known layout to the new listener.
                    if (lastInfo != null) {
                        newEntry.lastInfo = lastInfo;
                        newEntry.consumer.accept(lastInfo);
                    }
                } else {
                    ActivityBridge bridge = (ActivityBridge) component;
                    android.view.Window window = activity.getWindow();
                    android.os.IBinder binder = null;
                    if (window != null) {
                        android.view.WindowManager.LayoutParams attrs = window.getAttributes();
                        if (attrs != null) {
                            // The token is read from the window's layout attributes and stays null
                            // if the window or its attributes are missing.
                            binder = attrs.token;
                        }
                    }
                    if (binder != null) {
                        bridge.register(binder, activity);
                    } else {
                        // Without a token, registration is handed to an attach-state listener on
                        // the decor view instead.
                        AttachListener attachListener = new AttachListener(bridge, activity);
                        activity.getWindow().getDecorView().addOnAttachStateChangeListener(attachListener);
                    }
                }
                // Marks the request as handled so the fallback below does not also send empty
                // info.
                result = Unit.INSTANCE;
            } finally {
                lock.unlock();
            }
        }
        if (result == null) {
            listener.accept(new LayoutInfo(emptyItems));
        }
    }
}
