/*
 * Drives ActivityWindowTracker with a recording Bridge under Robolectric. Every bridge call and
 * every consumer delivery appends to the shared events list, and each test compares the whole
 * list. That checks the order of registration, executor hops, deliveries and unregistration. The
 * bridge keeps the TrackerCallback the tracker hands it, so a test can push layouts the way the
 * window side would.
 */
package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.IBinder;

import host.LayoutConsumer;

import java.util.ArrayList;
import java.util.List;

import layout.LayoutInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityWindowTrackerTest {
    final List<String> events = new ArrayList<>();

    final class Bridge implements ActivityBridge {
        TrackerCallback callback;

        @Override
        public void setCallback(TrackerCallback callback) {
            this.callback = callback;
        }

        @Override
        public void register(IBinder token, Activity activity) {
            // Only records whether the token was non-null, which keeps the expected list
            // independent of the binder instance.
            events.add("register " + (token != null));
        }

        @Override
        public void unregister(Activity activity) {
            events.add("unregister");
        }
    }

    LayoutConsumer listener(String name) {
        // Each consumer logs its name followed by the layout's displayFeatures.
        return info -> events.add(name + " " + info.displayFeatures);
    }

    @Test
    public void registersOnAttachReplaysAndUnregistersWithTheLastListener() {
        Bridge bridge = new Bridge();
        ActivityWindowTracker tracker = new ActivityWindowTracker(bridge);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LayoutConsumer first = listener("first");
        LayoutConsumer second = listener("second");
        tracker.addListener(activity, command -> {
            events.add("executor");
            command.run();
        }, first);
        // Marks the moment before the window attaches; register appearing after it shows that
        // registration waits for attach.
        events.add("attach");
        controller.start().resume().visible();
        // The first layout goes through the custom executor, which logs "executor" before running
        // the consumer.
        bridge.callback.invoke(activity, new LayoutInfo(List.of("fold")));
        // The second listener receives the last layout at once: "second [fold]" appears without a
        // new invoke.
        tracker.addListener(activity, Runnable::run, second);
        tracker.removeListener(first);
        // Unregistering happens only when the last listener of the activity is removed, not after
        // the first.
        tracker.removeListener(second);
        assertEquals(List.of("attach", "register true", "executor", "first [fold]", "second [fold]", "unregister"), events);
    }

    @Test
    public void attachedWindowNoBridgeAndNoActivity() {
        Bridge bridge = new Bridge();
        ActivityWindowTracker tracker = new ActivityWindowTracker(bridge);
        // setup() already attaches the window, so adding a listener registers straight away.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutConsumer first = listener("first");
        tracker.addListener(activity, Runnable::run, first);
        tracker.addListener(other, Runnable::run, listener("other"));
        // Only the listener of the other activity receives the hinge layout.
        bridge.callback.invoke(other, new LayoutInfo(List.of("hinge")));
        // A new consumer instance was never added, so removing it changes nothing.
        tracker.removeListener(listener("first"));
        // A context that is not an activity gets an empty layout at once and causes no
        // registration.
        tracker.addListener(RuntimeEnvironment.getApplication(), Runnable::run, listener("app"));
        // Without a bridge the tracker delivers an empty layout directly, and removing from such a
        // tracker is a no-op.
        new ActivityWindowTracker(null).addListener(activity, Runnable::run, listener("none"));
        new ActivityWindowTracker(null).removeListener(first);
        tracker.removeListener(first);
        assertEquals(List.of("register true", "register true", "other [hinge]", "app []", "none []", "unregister"), events);
    }

    @Test
    public void removeListenerWaitsForTheLockThatAddListenerHolds() throws Exception {
        ActivityWindowTracker tracker = new ActivityWindowTracker(new Bridge());
        // While the test thread holds the static lock, the remover stays blocked; once the lock is
        // released it must finish within the join timeout.
        ActivityWindowTracker.lock.lock();
        Thread remover = new Thread(() -> tracker.removeListener(listener("first")));
        try {
            remover.start();
            remover.join(300);
            assertTrue(remover.isAlive());
        } finally {
            ActivityWindowTracker.lock.unlock();
        }
        remover.join(5000);
        assertFalse(remover.isAlive());
    }
}
