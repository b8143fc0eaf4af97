/*
 * Static helpers that read notification fields from a Bundle or a data map, and tidy grouped
 * notifications. Handlers and the action receiver go through these getters instead of using raw
 * keys. Grouping is gated on API 24, and normalizeNotifications cancels a group's summary once it
 * is the group's only remaining notification.
 */
package com.seldero.yourdpd.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Strings;

import java.util.Map;
import java.util.stream.Stream;

public final class NotificationUtils {

    public static final String TAG = "NotificationUtils";

    /**
     * Does nothing below API 24 or without a group name. Otherwise it counts active notifications
     * in the group; a count of 1 means the lone match is taken to be the summary, which is
     * cancelled with the same tag and hashCode id that NotificationDefaultHandler used to post it.
     */
    public static void normalizeNotifications(Context context, @Nullable String groupName) {
        if (!isSupportedGrouping() || groupName == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any exception here is logged rather than thrown, so the calling receiver still goes on
        // to open the app.
        try {
            long countByGroup = Stream.of(notificationManager.getActiveNotifications())
                    .filter(notification -> {
                        String group = notification.getNotification().getGroup();
                        if (Strings.isNullOrEmpty(group)) {
                            return false;
                        }
                        return group.equals(groupName);
                    })
                    .count();
            if (countByGroup == 1) {
                notificationManager.cancel(groupName, groupName.hashCode());
            }
        } catch (Exception exception) {
            Log.e(TAG, "normalizeNotifications", exception);
        }
    }

    public static boolean isSupportedGrouping() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static String getBody(Bundle bundle) {
        return bundle.getString("body");
    }

    public static String getTitle(Bundle bundle) {
        return bundle.getString("title");
    }

    public static String getNotificationId(Bundle bundle) {
        return bundle.getString(NotificationConstants.GOOGLE_MESSAGE_ID_KEY);
    }

    public static String getId(Bundle bundle) {
        return bundle.getString(NotificationConstants.ID_KEY);
    }

    public static String getParcelCode(Bundle bundle) {
        return bundle.getString(NotificationConstants.PARCEL_CODE_KEY);
    }

    public static String getNotificationType(Bundle bundle) {
        return bundle.getString(NotificationConstants.NOTIFICATION_TYPE_KEY);
    }

    public static String getNotificationAction(Bundle bundle) {
        return bundle.getString(NotificationConstants.NOTIFICATION_ACTION_KEY);
    }

    /**
     * Returns "" instead of null, so callers can call equals on the result directly.
     */
    public static String getImageType(Bundle bundle) {
        String imageType = bundle.getString("imageType");
        return imageType == null ? "" : imageType;
    }

    public static String getImageKey(Bundle bundle) {
        String imageKey = bundle.getString("imageKey");
        return imageKey == null ? "" : imageKey;
    }

    public static String getGroup(Bundle bundle) {
        return bundle.getString(NotificationConstants.GROUP_KEY);
    }

    /**
     * A missing or empty "badge" counts as 1, so "3" gives 3 and an absent value gives 1; a
     * non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    public static int getBadge(Map<String, String> data) {
        String badge = data.get("badge");
        return Integer.valueOf(Strings.isNullOrEmpty(badge) ? "1" : badge);
    }

    public static String getImageUrl(Bundle bundle) {
        return bundle.getString("imageUrl");
    }

    public static String getCustomerImageUrl(Bundle bundle) {
        return bundle.getString("customerImageLogoUrl");
    }

}
