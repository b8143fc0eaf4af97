/*
 * Builds and posts the standard notification for a data message. The constructor copies the data
 * payload into a Bundle, which then supplies the title, text and group, and becomes the extras of
 * every pending intent. Subclasses override getNotificationBuilder to add to this flow.
 * processMessage posts the message notification and, when grouping applies, a group summary tagged
 * by the group name, which NotificationUtils.normalizeNotifications later looks up under the same
 * tag and id.
 */
package com.seldero.yourdpd.notifications.handlers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanlalix.yourdpd.R;
import com.seldero.yourdpd.notifications.DPDNotificationsService;
import com.seldero.yourdpd.notifications.NotificationActionTypeEnum;
import com.seldero.yourdpd.notifications.NotificationChannelEnum;
import com.seldero.yourdpd.notifications.NotificationConstants;
import com.seldero.yourdpd.notifications.NotificationUtils;
import com.seldero.yourdpd.notifications.broadcastReceivers.NotificationActionBroadcastReceiver;
import com.seldero.yourdpd.notifications.broadcastReceivers.NotificationExitBroadcastReceiver;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationDefaultHandler implements INotificationHandler {

    // Keeps request codes distinct for intents created within the same millisecond
    private static final AtomicInteger requestCounter = new AtomicInteger();

    protected NotificationChannelEnum notificationChannel;
    protected DPDNotificationsService service;
    protected RemoteMessage message;
    protected NotificationManagerCompat notificationManager;
    protected Bundle bundle;

    public NotificationDefaultHandler(NotificationChannelEnum notificationChannel, DPDNotificationsService service, RemoteMessage message) {
        this.notificationChannel = notificationChannel;
        this.service = service;
        this.message = message;
        // setupBundle runs inside the constructor, so subclass constructors can read a filled
        // bundle as soon as super returns.
        setupBundle();
        this.notificationManager = NotificationManagerCompat.from(service);
    }

    protected int getArgbColor() {
        return service.getResources().getColor(R.color.dpd_red);
    }

    /**
     * The summary has no title or content intent; GROUP_ALERT_CHILDREN lets only the child
     * notifications sound or vibrate, not the summary.
     */
    protected NotificationCompat.Builder getNotificationGroupBuilder() {
        return new NotificationCompat.Builder(service, notificationChannel.getChannelId())
                .setSmallIcon(R.mipmap.ic_notification)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .setColor(getArgbColor())
                .setGroup(getGroup())
                .setGroupSummary(true);
    }

    protected NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(service, notificationChannel.getChannelId())
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(NotificationUtils.getTitle(bundle))
                .setContentText(NotificationUtils.getBody(bundle))
                .setColor(getArgbColor())
                .setAutoCancel(true)
                .setContentIntent(getPendingIntent(null))
                .setGroup(getGroup())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(NotificationUtils.getTitle(bundle))
                        .bigText(NotificationUtils.getBody(bundle)));
    }

    /**
     * Returns null below API 24, which leaves the builders ungrouped and makes processMessage skip
     * the summary.
     */
    protected String getGroup() {
        if (NotificationUtils.isSupportedGrouping()) {
            return NotificationUtils.getGroup(bundle);
        }
        return null;
    }

    /**
     * Builds the extras for one action button: the action name, which the receiver sets as
     * MainActivity's intent action, and removePush as the string "true" or "false".
     */
    protected Bundle getActionBundle(NotificationActionTypeEnum action, boolean removePush) {
        Bundle bundle = new Bundle();
        bundle.putString(NotificationConstants.NOTIFICATION_ACTION_KEY, action.getName());
        bundle.putString(NotificationConstants.REMOVE_PUSH_KEY, String.valueOf(removePush));
        return bundle;
    }


    protected PendingIntent getClosePendingIntent() {
        Intent intent = new Intent(service, NotificationExitBroadcastReceiver.class);
        intent.putExtras(bundle);
        intent.setAction("com.seldero.yourdpd.notifications.NOTIFICATION_EXIT");
        long time = System.currentTimeMillis();
        // The millisecond clock is reduced modulo Integer.MAX_VALUE, so the int cast stays
        // non-negative.
        int code = (int) (time % Integer.MAX_VALUE);
        return PendingIntent.getBroadcast(service, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The extras are the message bundle with the optional action bundle laid over it, so a key
     * present in both takes the action's value. Distinct request codes matter here: PendingIntents
     * with the same code and action are treated as one, and FLAG_UPDATE_CURRENT would let a later
     * button overwrite an earlier button's extras.
     */
    protected PendingIntent getPendingIntent(Bundle bundle) {
        Intent intent = new Intent(service, NotificationActionBroadcastReceiver.class);
        intent.putExtras(this.bundle);
        intent.setAction(NotificationActionBroadcastReceiver.NOTIFICATION_ACTION);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // For example, time 1000 with counter 5 gives 1005, then the modulo keeps the value within
        // int range.
        long time = System.currentTimeMillis() + requestCounter.incrementAndGet();
        int code = (int) (time % Integer.MAX_VALUE);
        return PendingIntent.getBroadcast(service, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected String getNotificationId() {
        return NotificationUtils.getId(bundle);
    }

    /**
     * Copies every data entry as a string, then stores the payload's "id" under the message-id key
     * and sets removePush to "true". getNotificationId reads this same bundle, so the copy loop
     * must run before that put.
     */
    protected void setupBundle() {
        Map<String, String> data = message.getData();
        bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putString(NotificationConstants.GOOGLE_MESSAGE_ID_KEY, getNotificationId());
        bundle.putString(NotificationConstants.REMOVE_PUSH_KEY, String.valueOf(true));
    }

    /**
     * Posts under a tag and id derived from the payload's "id", so a later message with the same
     * id replaces this one; the summary is posted afterwards under the group name.
     */
    @Override
    public void processMessage() {

        Notification notification = this.getNotificationBuilder().build();
        this.notificationManager.notify(this.getNotificationId(), this.getNotificationId().hashCode(), notification);
        if (getGroup() != null) {
            notification = this.getNotificationGroupBuilder().build();
            this.notificationManager.notify(this.getGroup(), this.getGroup().hashCode(), notification);
        }
    }
}
