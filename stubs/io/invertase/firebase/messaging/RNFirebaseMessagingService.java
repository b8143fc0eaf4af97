/*
 * Stand-in for React Native Firebase 5's messaging service, which is published only as npm
 * sources that need the whole React Native Firebase SDK. It displays a message's notification
 * payload (title and body) and does no more.
 */
package io.invertase.firebase.messaging;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class RNFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification payload = message.getNotification();
        String channel = payload.getChannelId() == null ? "default" : payload.getChannelId();
        NotificationManagerCompat.from(this).notify(message.getMessageId(), 0,
                new NotificationCompat.Builder(this, channel)
                        .setSmallIcon(android.R.drawable.sym_def_app_icon)
                        .setContentTitle(payload.getTitle())
                        .setContentText(payload.getBody())
                        .build());
    }
}
