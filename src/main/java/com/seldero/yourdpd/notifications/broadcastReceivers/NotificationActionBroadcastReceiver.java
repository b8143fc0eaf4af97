/*
 * Handles taps on notification bodies and action buttons, whose pending intents from
 * NotificationDefaultHandler deliver the message bundle here. It cancels the tapped notification
 * and, where needed, its group summary. It then brings MainActivity forward with the bundle's
 * action and extras, and collapses the notification shade.
 */
package com.seldero.yourdpd.notifications.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.lanlalix.yourdpd.MainActivity;
import com.seldero.yourdpd.notifications.NotificationUtils;

public class NotificationActionBroadcastReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_ACTION = "com.seldero.yourdpd.notifications.NOTIFICATION_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // Remove notification from PN Centre
        String notificationId = NotificationUtils.getNotificationId(bundle);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Uses the same tag and hashCode id as the handler's notify call, because setupBundle
        // stored the payload's "id" under this message-id key.
        notificationManagerCompat.cancel(notificationId, notificationId.hashCode());
        NotificationUtils.normalizeNotifications(context, NotificationUtils.getGroup(bundle));


        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.setAction(NotificationUtils.getNotificationAction(bundle));
        mainIntent.putExtras(bundle);
        context.startActivity(mainIntent);
        // Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the opened
        // activity is visible.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

}
