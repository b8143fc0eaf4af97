/*
 * Robolectric tests for removeNotification on a module obtained through DPDNotificationsPackage,
 * the way React Native registers it. setUp posts notification "7" in group "g", together with that
 * group's summary. A Promise proxy records every resolve or reject, so each test can check both
 * which notifications are still shown and how the call ended.
 */
package com.seldero.yourdpd.notifications.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.messaging.RemoteMessage;
import com.seldero.yourdpd.notifications.DPDNotificationsService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DPDNotificationsPackageTest {

    private NotificationManager manager;
    private DPDNotifications module;
    private final List<Object[]> outcomes = new ArrayList<>();

    @Before
    public void setUp() {
        DPDNotificationsService service = Robolectric.setupService(DPDNotificationsService.class);
        // Without a notificationType the message goes to the default handler; the groupKey adds a
        // summary, so two notifications are active.
        service.onMessageReceived(new RemoteMessage.Builder("x@example").addData("id", "7").addData("groupKey", "g").build());
        manager = service.getSystemService(NotificationManager.class);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Getting the module through the package also checks that the package registers
        // DPDNotifications first.
        module = (DPDNotifications) new DPDNotificationsPackage().createNativeModules(context).get(0);
    }

    /** Records each call as the method's name followed by its arguments. */
    private void remove(ReadableMap params) {
        // The proxy stores [method name, first argument] for each call and returns null, which
        // suits Promise's void methods.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> outcomes.add(new Object[]{method.getName(), args[0]}));
        // The type is always "default", matching the handler that posted "7".
        module.removeNotification("default", params, promise);
    }

    @Test
    public void removeNotificationRemovesItAndItsSummaryAndResolves() {
        assertEquals(2, manager.getActiveNotifications().length);

        // Passing the group along with the id removes the summary as well, leaving nothing shown.
        remove(JavaOnlyMap.of("id", "7", "groupKey", "g"));

        assertEquals(0, manager.getActiveNotifications().length);
        assertEquals(1, outcomes.size());
        assertEquals("resolve", outcomes.get(0)[0]);
    }

    @Test
    public void withoutIdItResolvesAndAFailureRejects() {
        // Without an id nothing is removed, yet the promise still resolves.
        remove(JavaOnlyMap.of("groupKey", "g"));
        // A numeric id makes reading it as a string throw ClassCastException, which reaches the
        // promise as a rejection instead of escaping.
        remove(JavaOnlyMap.of("id", 7));

        // Neither call removed anything, so both notifications from setUp remain.
        assertEquals(2, manager.getActiveNotifications().length);
        assertEquals("resolve", outcomes.get(0)[0]);
        assertEquals("reject", outcomes.get(1)[0]);
        assertTrue(outcomes.get(1)[1] instanceof ClassCastException);
    }
}
