/*
 * Creates a handler for one message; the service keeps one factory per notification type and calls
 * it once for each message.
 */
package com.seldero.yourdpd.notifications.handlers;

import com.seldero.yourdpd.notifications.DPDNotificationsService;
import com.google.firebase.messaging.RemoteMessage;

public interface INotificationHandlerFactory {
    INotificationHandler createHandler(DPDNotificationsService service, RemoteMessage remoteMessage);
}
