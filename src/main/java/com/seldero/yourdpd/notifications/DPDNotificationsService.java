/*
 * Turns data-only push messages from the React Native Firebase messaging service into local
 * notifications. onCreate registers one Android channel per NotificationChannelEnum constant on
 * API 26 and up, then fills the handlers map keyed by the message's notificationType string.
 * onMessageReceived picks a factory from that map, builds a handler, posts the notification and
 * updates the launcher badge. Message handling relies on onCreate having filled the map first.
 */
package com.seldero.yourdpd.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import com.seldero.yourdpd.notifications.handlers.INotificationHandlerFactory;
import com.seldero.yourdpd.notifications.handlers.NotificationDefaultHandler;
import com.seldero.yourdpd.notifications.handlers.NotificationParcelHandler;
import com.google.firebase.messaging.RemoteMessage;

import io.invertase.firebase.messaging.RNFirebaseMessagingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.leolin.shortcutbadger.ShortcutBadger;

public class DPDNotificationsService extends RNFirebaseMessagingService {

    final static String TAG = DPDNotificationsService.class.getName();

    /**
     * Maps a notificationType string to a factory for its handler; only "default" and "parcel" are
     * registered, so other types such as "rate" fall back to the default handler.
     */
    Map<String, INotificationHandlerFactory> handlers = new HashMap<>();

    @Override
    public void onCreate() {
        // Channels exist only from API 26; re-creating a channel with an existing id updates its
        // name and description instead of adding a duplicate, so this can run on every service
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = Stream.of(NotificationChannelEnum.values()).map(type -> {
                NotificationChannel channel = new NotificationChannel(type.getChannelId(), type.getName(), type.getImportance());
                channel.setDescription(type.getDescription());
                return channel;
            }).collect(Collectors.toList());
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannels(channels);
        }

        handlers.put(NotificationTypeEnum.DEFAULT.getType(), (service, message) -> new NotificationDefaultHandler(NotificationChannelEnum.DEFAULT, service, message));
        handlers.put(NotificationTypeEnum.PARCEL.getType(), (service, message) -> new NotificationParcelHandler(NotificationChannelEnum.PARCEL, service, message));

    }

    /**
     * A missing or unregistered type makes the map lookup return null, which falls back to the
     * default factory.
     */
    private INotificationHandlerFactory getHandler(RemoteMessage remoteMessage) {
        String type = remoteMessage.getData().get(NotificationConstants.NOTIFICATION_TYPE_KEY);
        INotificationHandlerFactory factory = handlers.get(type);
        if (factory != null) {
            return factory;
        }
        return handlers.get(NotificationTypeEnum.DEFAULT.getType());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages carrying a notification block go to the superclass, so only data-only messages
        // reach the custom handlers.
        if (remoteMessage.getNotification() != null) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        // Any exception is logged and swallowed; the badge update runs after processMessage, so a
        // failure there, such as a non-numeric badge value, leaves the posted notification in
        // place.
        try {
            this.getHandler(remoteMessage).createHandler(this, remoteMessage).processMessage();
            ShortcutBadger.applyCountOrThrow(this, NotificationUtils.getBadge(remoteMessage.getData()));
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }
}
