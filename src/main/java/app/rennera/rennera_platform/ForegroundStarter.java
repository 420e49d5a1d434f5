/*
 * Promotes a service to the foreground with the given notification through the startForeground
 * overload that takes a service type, using notification id 19786.
 */
package app.rennera.rennera_platform;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Foreground start with the media playback service type, API 29 and later.
 */
public final class ForegroundStarter {
    public static void startMediaPlayback(Service service, Notification notification) {
        service.startForeground(19786, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
