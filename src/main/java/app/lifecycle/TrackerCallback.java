/*
 * Fans a layout reported for one activity out to the tracker's entries: invoke walks the tracker's
 * entries list and calls accept on each entry whose activity matches, then returns Unit for Kotlin
 * callers.
 */
package app.lifecycle;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import layout.LayoutInfo;

/**
 * The bridge calls this with (Activity, LayoutInfo). kind 0 hands the layout to every entry of
 * that activity.
 */
public final class TrackerCallback implements Function2 {
    public final int kind;
    public final ActivityWindowTracker tracker;

    public TrackerCallback(int kind, ActivityWindowTracker tracker) {
        this.kind = kind;
        this.tracker = tracker;
    }

    @Override
    public final Object invoke(Object activity, Object info) {
        Iterator it = this.tracker.entries.iterator();
        while (it.hasNext()) {
            ListenerEntry entry = (ListenerEntry) it.next();
            // Matching uses equals, so entries of other activities are skipped, and with no match
            // the call does nothing.
            if (entry.activity.equals(activity)) {
                entry.accept((LayoutInfo) info);
            }
        }
        return Unit.INSTANCE;
    }
}
