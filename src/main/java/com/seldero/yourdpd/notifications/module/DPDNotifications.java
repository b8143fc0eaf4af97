/*
 * React Native module that lets JavaScript dismiss one notification by its id and then has
 * NotificationUtils rework the remaining notifications, optionally for a single group, reporting
 * the outcome through the promise.
 */
package com.seldero.yourdpd.notifications.module;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.seldero.yourdpd.notifications.NotificationConstants;
import com.seldero.yourdpd.notifications.NotificationUtils;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class DPDNotifications extends ReactContextBaseJavaModule {

    private Context context;
    private NotificationManagerCompat notificationManager;

    DPDNotifications(ReactApplicationContext context) {
        super(context);
        this.context = context;

        notificationManager = NotificationManagerCompat.from(context);
    }

    @ReactMethod
    public void removeNotification(String type, ReadableMap params, Promise promise) {
        try {
            // Falls back to an empty id when the key is absent, so the cancel call still runs.
            String id = "";

            if (params.hasKey(NotificationConstants.ID_KEY)) {
                id = params.getString(NotificationConstants.ID_KEY);
            }

            // Android cancels only a notification posted with this same tag and numeric id, here
            // the id string and its hashCode.
            notificationManager.cancel(id, id.hashCode());

            String groupName = null;

            if (params.hasKey(NotificationConstants.GROUP_KEY)) {
                groupName = params.getString(NotificationConstants.GROUP_KEY);
            }

            NotificationUtils.normalizeNotifications(this.context,groupName);
            promise.resolve(null);

        } catch (Exception e) {
            // Any failure, including a bad params read or normalization error, rejects the
            // promise.
            promise.reject(e);
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "DPDNotifications";
    }
}
