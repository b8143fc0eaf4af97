/*
 * Robolectric tests that fire the PendingIntents the handlers attach to notifications, then idle
 * the main looper so the manifest-registered receivers handle them. Each test checks which tags
 * are still shown, which activity started with what action and extras, and whether a
 * close-system-dialogs broadcast went out. The messages are parcel messages in one group, so
 * removing the last notification of the group also shows whether its summary goes with it.
 */
package com.seldero.yourdpd.notifications.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlalix.yourdpd.MainActivity;
import com.seldero.yourdpd.notifications.DPDNotificationsService;
import com.seldero.yourdpd.notifications.NotificationChannelEnum;
import com.seldero.yourdpd.notifications.broadcastReceivers.NotificationActionBroadcastReceiver;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Taps and closes reach the receivers through the manifest, as PendingIntents made by the handlers. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPendingIntentsTest {

    private DPDNotificationsService service;
    private NotificationManager manager;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(DPDNotificationsService.class);
        manager = service.getSystemService(NotificationManager.class);
    }

    /**
     * Image type MAP gives buttons led by Options, and the groupKey "g" adds a summary. There is
     * no image URL, so no download is attempted.
     */
    private RemoteMessage parcel(String id) {
        return new RemoteMessage.Builder("x@example").addData("id", id).addData("notificationType", "parcel")
                .addData("imageType", "MAP").addData("groupKey", "g").build();
    }

    private Notification posted(String tag) {
        return shadowOf(manager).getNotification(tag, tag.hashCode());
    }

    /**
     * A TreeSet makes the comparison independent of the order the manager returns notifications
     * in.
     */
    private Set<String> tags() {
        Set<String> tags = new TreeSet<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            tags.add(posted.getTag());
        }
        return tags;
    }

    /**
     * The close-system-dialogs broadcast is what collapses the notification shade after a tap.
     */
    private boolean closedDialogs() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()));
    }

    @Test
    public void tapsRemoveTheNotificationAndOpenMainActivity() throws Exception {
        service.onMessageReceived(parcel("1"));
        service.onMessageReceived(parcel("2"));

        posted("1").contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the body of "1" removes only that notification; summary "g" stays because "2" is
        // still in its group.
        assertEquals(new TreeSet<>(Arrays.asList("2", "g")), tags());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // A body tap starts MainActivity with no action; a button tap sets the button's name as
        // the action.
        assertNull(opened.getAction());
        assertEquals("1", opened.getStringExtra("id"));
        assertTrue(closedDialogs());

        Notification.Action show = posted("2").actions[0];
        assertEquals("Options", show.title.toString());
        show.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing "2" empties the group, so summary "g" is removed too.
        assertTrue(tags().isEmpty());
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals("SHOW", opened.getAction());
        assertEquals("2", opened.getStringExtra("id"));
        assertEquals("MAP", opened.getStringExtra("imageType"));
    }

    @Test
    public void intentWithoutExtrasDoesNothing() {
        // The action alone carries no extras, so the receiver starts nothing and broadcasts
        // nothing.
        new NotificationActionBroadcastReceiver().onReceive(app, new Intent(NotificationActionBroadcastReceiver.NOTIFICATION_ACTION));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void closeRemovesTheNotificationAndItsSummaryAndOpensNothing() throws Exception {
        // The handler is built directly with the DEFAULT channel, so its close PendingIntent can
        // be fired without looking it up on a posted notification.
        NotificationDefaultHandler handler = new NotificationDefaultHandler(NotificationChannelEnum.DEFAULT, service, parcel("3"));
        handler.processMessage();
        assertEquals(new TreeSet<>(Arrays.asList("3", "g")), tags());

        handler.getClosePendingIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tags().isEmpty());
        // The exit receiver cancels the notification and its summary and opens no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
