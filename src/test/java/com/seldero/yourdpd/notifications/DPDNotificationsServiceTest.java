/*
 * Robolectric tests that feed DPDNotificationsService FCM messages built from key and value maps
 * and read back what the NotificationManager shows: channels, texts, colour, group summaries,
 * buttons, the big picture and badge broadcasts. Each test gets a fresh service and manager. Image
 * downloads go to a JDK HttpServer on the loopback address, which is created on first use by url()
 * and stopped after the test. Helpers locate notifications by tag and check that each one's
 * numeric id is tag.hashCode().
 */
package com.seldero.yourdpd.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlalix.yourdpd.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Native graphics mode makes Robolectric draw real pixels, which the picture test reads back with
 * getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DPDNotificationsServiceTest {

    private DPDNotificationsService service;
    private NotificationManager manager;
    /**
     * Stays null unless a test asks for a URL, so tests without images open no socket.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // setupService also calls onCreate, so everything the service sets up at start, such as
        // the channels checked below, exists before each test.
        service = Robolectric.setupService(DPDNotificationsService.class);
        manager = service.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Reads the arguments as key, value, key, value; data("id", "42") gives {id=42}. A repeated
     * key keeps its last value, and an odd count fails on the last key.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private void receive(Map<String, String> data) {
        // The sender address is needed only to build the message; the service reads the data map.
        service.onMessageReceived(new RemoteMessage.Builder("x@example").setData(data).build());
    }

    /**
     * Returns null when no active notification has the tag, so callers can assert absence.
     */
    private StatusBarNotification posted(String tag) {
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (tag.equals(posted.getTag())) {
                // Fails the test if the service posted this tag with any id other than
                // tag.hashCode().
                assertEquals(tag.hashCode(), posted.getId());
                return posted;
            }
        }
        return null;
    }

    private List<String> buttons(Notification notification) {
        List<String> labels = new ArrayList<>();
        // actions is null when a notification has no buttons, which is treated as an empty list.
        for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    /** The URL of /name on a local server, which answers 404 for anything not served. */
    private String url(String name) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port, which getAddress reports once the server
            // is bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Serves a solid PNG of the given size at /name and returns its URL. */
    private String servePng(String name, int width, int height, int rgb) throws Exception {
        String url = url(name);
        // TYPE_INT_RGB has no alpha channel, so every served pixel is opaque; rgb is 0xRRGGBB, for
        // example 0x0000FF for blue.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        // The PNG is encoded once, before the handler is registered, so every request gets the
        // same bytes and the length sent matches the body.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server.createContext("/" + name, exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        return url;
    }

    @Test
    public void startCreatesTheChannels() {
        Map<String, NotificationChannel> channels = manager.getNotificationChannels().stream()
                .collect(Collectors.toMap(NotificationChannel::getId, channel -> channel));

        // Channel ids are lowercase and their names uppercase; only "parcel" has high importance.
        assertEquals(3, channels.size());
        assertEquals("DEFAULT", channels.get("default").getName());
        assertEquals("You will see general events", channels.get("default").getDescription());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channels.get("default").getImportance());
        assertEquals("RATE", channels.get("rate").getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channels.get("rate").getImportance());
        assertEquals("PARCEL", channels.get("parcel").getName());
        assertEquals("You will see all events related to your parcel", channels.get("parcel").getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channels.get("parcel").getImportance());
    }

    @Test
    public void dataMessagePostsDefaultNotificationAndGroupSummary() {
        // The groupKey makes the service post a group summary as well as the notification itself.
        receive(data("id", "42", "title", "Parcel on its way", "body", "Arrives today", "groupKey", "parcel-1"));

        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The index checks below fix the order: the notification is posted before its summary.
        assertEquals(2, all.size());
        Notification notification = posted("42").getNotification();
        assertEquals(all.get(0), notification);
        assertEquals("default", notification.getChannelId());
        assertEquals("Parcel on its way", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Arrives today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Arrives today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The literal and the dpd_red resource are both checked, so changing the colour resource
        // breaks the first assertion.
        assertEquals(0xFFDC0032, notification.color);
        assertEquals(service.getResources().getColor(R.color.dpd_red), notification.color);
        assertEquals(R.mipmap.ic_notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.contentIntent);
        assertEquals("parcel-1", notification.getGroup());
        assertFalse(notification.isGroupSummary());

        Notification summary = posted("parcel-1").getNotification();
        assertEquals(all.get(1), summary);
        assertTrue(summary.isGroupSummary());
        assertEquals("parcel-1", summary.getGroup());
        // With GROUP_ALERT_CHILDREN the summary itself stays silent and only the grouped
        // notifications alert.
        assertEquals(Notification.GROUP_ALERT_CHILDREN, summary.getGroupAlertBehavior());
    }

    @Test
    public void unknownTypeFallsBackToDefaultAndMissingIdPostsNothing() {
        // "rate" is a channel id, but as a notificationType it still lands on the default channel.
        // There is no groupKey, so no summary is posted and exactly one notification is active.
        receive(data("id", "7", "notificationType", "rate", "title", "Rate us"));
        assertEquals("default", posted("7").getNotification().getChannelId());
        assertEquals(1, manager.getActiveNotifications().length);

        // Without an id nothing new is posted; the NullPointerException is logged under the
        // service's TAG instead of escaping onMessageReceived.
        receive(data("title", "No id"));
        assertEquals(1, manager.getActiveNotifications().length);
        assertTrue(ShadowLog.getLogsForTag(DPDNotificationsService.TAG).stream()
                .anyMatch(log -> log.type == android.util.Log.ERROR && log.throwable instanceof NullPointerException));
    }

    @Test
    public void parcelMessageShowsPictureWithLogo() throws Exception {
        // The map is a solid blue 600x400 image and the logo a solid green 200x100 one, both
        // served locally.
        receive(data("id", "p1", "notificationType", "parcel", "title", "Your parcel", "body", "Driver is near",
                "imageType", "MAP",
                "imageUrl", servePng("map.png", 600, 400, 0x0000FF),
                "customerImageLogoUrl", servePng("logo.png", 200, 100, 0x00FF00)));

        Notification notification = posted("p1").getNotification();
        assertEquals("parcel", notification.getChannelId());
        // Image type MAP gives three buttons, in this order, and no Home button.
        assertEquals(Arrays.asList("Options", "Details", "Driver"), buttons(notification));
        assertNotNull(notification.bigContentView);

        FrameLayout parent = new FrameLayout(service);
        // Inflating the RemoteViews yields a real view tree, so the texts and the bitmap can be
        // read from it.
        android.view.View view = notification.bigContentView.apply(service, parent);
        assertEquals("Your parcel", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Driver is near", ((TextView) view.findViewById(R.id.notification_body)).getText().toString());
        Bitmap picture = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.notification_image)).getDrawable()).getBitmap();
        assertEquals(900, picture.getWidth());
        assertEquals(300, picture.getHeight());
        // 600x400 is fitted to 450x300 at left 225; the 108x54 logo sits at (396, 246) on its white box from x 356.
        assertEquals(Color.TRANSPARENT, picture.getPixel(100, 150));
        assertEquals(Color.BLUE, picture.getPixel(300, 100));
        assertEquals(Color.WHITE, picture.getPixel(370, 280));
        assertEquals(Color.GREEN, picture.getPixel(450, 280));
        assertEquals(Color.BLUE, picture.getPixel(450, 230));
    }

    @Test
    public void parcelButtonsFollowImageTypeAndMissingPictureStillPosts() throws Exception {
        // No context is ever added for missing.png, so the server answers 404 and the image
        // download fails.
        String missing = url("missing.png");
        Map<String, List<String>> expected = new HashMap<>();
        // Buttons by image type: U gives Options and Details, S and S5 give Details, and an empty
        // or unknown type gives Home.
        expected.put("U", Arrays.asList("Options", "Details"));
        expected.put("S", Arrays.asList("Details"));
        expected.put("S5", Arrays.asList("Details"));
        expected.put("", Arrays.asList("Home"));
        expected.put("X", Arrays.asList("Home"));
        for (Map.Entry<String, List<String>> entry : expected.entrySet()) {
            // A distinct id per image type keeps the notifications from replacing one another.
            String id = "type-" + entry.getKey();
            receive(data("id", id, "notificationType", "parcel", "imageType", entry.getKey(), "imageUrl", missing));

            Notification notification = posted(id).getNotification();
            // The image type is the assertion message, so a failure names the case.
            assertEquals(entry.getKey(), entry.getValue(), buttons(notification));
            // When the download fails, the notification is still posted, without an expanded
            // picture.
            assertNull(notification.bigContentView);
        }
    }

    @Test
    public void notificationPayloadIsShownByTheParentService() {
        Bundle bundle = new Bundle();
        // gcm.n.e set to "1" makes RemoteMessage see a notification payload, here with the
        // gcm.n.title and gcm.n.body values.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Hello");
        bundle.putString("gcm.n.body", "From the console");
        bundle.putString("id", "9");
        bundle.putString("notificationType", "parcel");
        service.onMessageReceived(new RemoteMessage(bundle));

        StatusBarNotification[] active = manager.getActiveNotifications();
        assertEquals(1, active.length);
        // No notification is tagged "9": the service left this message to its parent class, and
        // the single one shown is the parent's, with the payload's title and text.
        assertNull(posted("9"));
        assertEquals("Hello", active[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From the console", active[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void badgeReachesAListeningLauncher() {
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // Registers a receiver for the badge action so that the badge broadcast finds a listening
        // launcher.
        shadowOf(service.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(service.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        // Expected counts, traced: badge "3" gives 3, a missing badge gives 1, and "many" fails to
        // parse, so it sends no broadcast but still posts notification 3.
        receive(data("id", "1", "badge", "3"));
        receive(data("id", "2"));
        receive(data("id", "3", "badge", "many"));

        List<Integer> counts = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                // -1 marks a broadcast that carried no badge_count extra.
                counts.add(intent.getIntExtra("badge_count", -1));
            }
        }
        assertEquals(Arrays.asList(3, 1), counts);
        assertNotNull(posted("3"));
        assertTrue(ShadowLog.getLogsForTag(DPDNotificationsService.TAG).stream()
                .anyMatch(log -> log.throwable instanceof NumberFormatException));
    }
}
