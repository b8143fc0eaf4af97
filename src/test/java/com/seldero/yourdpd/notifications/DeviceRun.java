/*
 * Runs one delivery of a message from a file as it would happen on a device, printing each outcome
 * rather than asserting it. The key=value file becomes a Bundle, a fake launcher is registered for
 * badge broadcasts, and the message goes to a freshly set-up DPDNotificationsService. After that
 * it prints the shown notifications, badge broadcasts and the app's logs. A tap, if asked for,
 * fires the chosen PendingIntent and idles the main looper so the receiver runs. A remove, if
 * asked for, calls removeNotification on a module created through the package. The app and manager
 * fields are shared by every step.
 */
package com.seldero.yourdpd.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.messaging.RemoteMessage;
import com.lanlalix.yourdpd.R;
import com.seldero.yourdpd.notifications.module.DPDNotifications;
import com.seldero.yourdpd.notifications.module.DPDNotificationsPackage;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays a device for the app under Robolectric. It delivers the FCM message in the file
 * named by -Dmessage (key=value lines) to DPDNotificationsService, then optionally taps the body
 * (-Dtap=0) or the Nth button (-Dtap=N) of the message's notification, and calls removeNotification
 * as JavaScript would (-Dremove=true). Run it with mvn test -Dtest=DeviceRun (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {

    /**
     * The fields are set when the test instance is created, once Robolectric has set up the
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Test
    public void run() throws Exception {
        Bundle message = new Bundle();
        // Fails with an exception when -Dmessage is not set. Lines without '=' are skipped, each
        // line splits at its first '=' with both sides trimmed, and a later duplicate key wins:
        // "title = Hi=there" stores title as "Hi=there".
        for (String line : Files.readAllLines(Paths.get(System.getProperty("message")))) {
            if (line.contains("=")) {
                message.putString(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        // The launcher listens for badge updates, as a device's launcher does.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        // The message is built from a Bundle, so a file holding gcm.n.* keys gives it a
        // notification payload, as in the service test.
        Robolectric.setupService(DPDNotificationsService.class).onMessageReceived(new RemoteMessage(message));
        System.out.println("Posted:");
        printNotifications();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                System.out.println("Badge received by the launcher: " + intent.getIntExtra("badge_count", -1));
            }
        }
        // Only log tags that start with com.seldero are printed; library logs are left out.
        ShadowLog.getLogs().stream().filter(log -> log.tag.startsWith("com.seldero"))
                .forEach(log -> System.out.println("Log " + log.tag + ": " + log.msg));

        // Defaults to an empty id when the file has none; the lookup below uses the tag and
        // tag.hashCode() pair that the service posts with.
        String id = message.getString(NotificationConstants.ID_KEY, "");
        if (System.getProperty("tap") != null) {
            // -Dtap=N picks actions[N-1]; a value beyond the number of buttons, or one that is not
            // a number, ends the run with an exception.
            int tap = Integer.parseInt(System.getProperty("tap"));
            Notification notification = shadowOf(manager).getNotification(id, id.hashCode());
            PendingIntent intent = tap == 0 ? notification.contentIntent : notification.actions[tap - 1].actionIntent;
            System.out.println(tap == 0 ? "Tap on the body" : "Tap on button " + tap);
            // send only queues the broadcast; idling the main looper delivers it to the receiver,
            // which then starts the activity and cancels the notification.
            intent.send();
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity returns null when the receiver started nothing, as happens
            // with the close intent.
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println(started == null ? "No activity started" : "Started " + started.getComponent().getClassName()
                    + " action=" + started.getAction() + " extras=" + started.getExtras());
            printNotifications();
        }
        // Boolean.getBoolean is true only when the system property "remove" equals "true",
        // ignoring case.
        if (Boolean.getBoolean("remove")) {
            DPDNotifications module = (DPDNotifications) new DPDNotificationsPackage()
                    .createNativeModules(new ReactApplicationContext(app)).get(0);
            // The params mirror what JavaScript would send: the id always, and groupKey only when
            // the message had one.
            JavaOnlyMap params = JavaOnlyMap.of("id", id);
            if (message.containsKey(NotificationConstants.GROUP_KEY)) {
                params.putString(NotificationConstants.GROUP_KEY, message.getString(NotificationConstants.GROUP_KEY));
            }
            System.out.println("removeNotification(" + params + ")");
            // The type comes from the message and is null when the file sets none.
            module.removeNotification(message.getString(NotificationConstants.NOTIFICATION_TYPE_KEY), params,
                    (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                            (proxy, method, args) -> {
                                // Any call on the proxy prints; any method other than resolve is
                                // reported as a rejection with its arguments. Promise methods
                                // return void, so returning null is enough.
                                System.out.println("Promise " + (method.getName().equals("resolve") ? "resolved" : "rejected: " + Arrays.toString(args)));
                                return null;
                            }));
            printNotifications();
        }
    }

    private void printNotifications() {
        StatusBarNotification[] active = manager.getActiveNotifications();
        System.out.println(active.length + " notification(s) shown");
        for (StatusBarNotification posted : active) {
            Notification notification = posted.getNotification();
            System.out.println("  tag=" + posted.getTag() + " channel=" + notification.getChannelId()
                    + " title=" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + notification.extras.getString(Notification.EXTRA_TEXT)
                    + " group=" + notification.getGroup() + " summary=" + notification.isGroupSummary());
            // Only notifications with an expanded picture have bigContentView; it is inflated to
            // report the bitmap's size.
            if (notification.bigContentView != null) {
                ImageView image = notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_image);
                BitmapDrawable picture = (BitmapDrawable) image.getDrawable();
                System.out.println("  picture " + picture.getBitmap().getWidth() + "x" + picture.getBitmap().getHeight());
            }
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                // getSavedIntent returns the Intent wrapped by the PendingIntent, whose
                // notificationAction extra names the button's action.
                System.out.println("  button " + action.title + " -> action "
                        + shadowOf(action.actionIntent).getSavedIntent().getStringExtra(NotificationConstants.NOTIFICATION_ACTION_KEY));
            }
        }
    }
}
