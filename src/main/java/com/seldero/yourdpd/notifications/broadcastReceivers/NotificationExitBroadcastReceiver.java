/*
 * Handles the intent fired when a notification is closed. It cancels that notification by its id,
 * then passes the bundle's group to NotificationUtils so the rest of the group can be adjusted.
 */
package com.seldero.yourdpd.notifications.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.seldero.yourdpd.notifications.NotificationUtils;

/**
 * Handles the close intent of a notification. It removes the notification and tidies its group,
 * and opens nothing.
 */
public class NotificationExitBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // With no extras there is no id to cancel, so the intent is ignored.
        if (bundle == null) {
            return;
        }

        String notificationId = NotificationUtils.getNotificationId(bundle);
        // Cancels by the id as tag and its hashCode as number, the same pair the tests use to find
        // posted notifications.
        NotificationManagerCompat.from(context).cancel(notificationId, notificationId.hashCode());
        // This runs after the cancel, so whatever it reads from the manager no longer includes
        // this notification.
        NotificationUtils.normalizeNotifications(context, NotificationUtils.getGroup(bundle));
    }
}
