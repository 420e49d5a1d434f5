package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Foreground start with the media playback service type, API 29 and later.
 */
public final class u_2 {
    public static void u(Service service, Notification notification) {
        service.startForeground(19786, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
