/*
 * Cancels each newly posted notification while the default preference notifications_enabled is
 * false. A missing preference reads as true, so nothing is cancelled until the settings turn
 * notifications off.
 */
package rs.launcher3.notification;

import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/** While notifications are turned off in the settings, cancels each one that is posted. */
public class NotificationListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notifications_enabled", true)) {
            cancelNotification(sbn.getKey());
        }
    }
}
