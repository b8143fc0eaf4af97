/*
 * The one step a handler performs to turn a received message into posted notifications.
 */
package com.seldero.yourdpd.notifications.handlers;

public interface INotificationHandler {
    void processMessage();
}
