/*
 * Keeps the PlaybackManager's record of audio output devices up to date. When the system reports
 * devices added or removed, it reads the current output device IDs and compares them with the set
 * stored on the manager. Only a changed set is stored, and only then is a MainHandlerTask of kind
 * 3 posted to the manager's main handler, so callbacks that bring no real change post nothing.
 */
package app.media;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceCallback extends AudioDeviceCallback {
    public final PlaybackManager manager;

    public DeviceCallback(PlaybackManager manager) {
        this.manager = manager;
    }

    public final void notifyDevicesChanged() {
        AudioManager audio = manager.audioManager;
        // The manager's audio field must be set before any device callback arrives, or this
        // throws.
        if (audio == null) {
            Intrinsics.throwUninitializedPropertyAccessException("audio");
            throw null;
        }
        AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        List deviceIds = new ArrayList(devices.length);
        for (AudioDeviceInfo device : devices) {
            deviceIds.add(device.getId());
        }
        // Comparing as sets ignores order and duplicate IDs, so a reordered device list alone is
        // not a change.
        Set deviceIdSet = CollectionsKt.toSet(deviceIds);
        if (!deviceIdSet.equals(manager.deviceIds)) {
            manager.deviceIds = deviceIdSet;
            manager.mainHandler.post(new MainHandlerTask(3, manager));
        }
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        this.notifyDevicesChanged();
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        this.notifyDevicesChanged();
    }
}
