/*
 * Defines the Android notification channels the service registers. Each channel is tied to a
 * notification type whose string doubles as the channel id, and carries a display name, a
 * user-facing description and an importance level.
 */
package com.seldero.yourdpd.notifications;

import android.app.NotificationManager;

public enum NotificationChannelEnum {
    DEFAULT(NotificationTypeEnum.DEFAULT, "DEFAULT", "You will see general events", NotificationManager.IMPORTANCE_DEFAULT),
    RATE(NotificationTypeEnum.RATE, "RATE", "You will see all request to rate your experience about parcel delivery", NotificationManager.IMPORTANCE_DEFAULT),
    PARCEL(NotificationTypeEnum.PARCEL, "PARCEL", "You will see all events related to your parcel", NotificationManager.IMPORTANCE_HIGH);

    private NotificationTypeEnum type;
    private String name;
    private String description;
    private int importance;

    NotificationChannelEnum(NotificationTypeEnum type, String name, String description, int importance) {
        this.type = type;
        this.name = name;
        this.description = description;
        this.importance = importance;
    }

    /**
     * The id is the linked type's string, so PARCEL gives "parcel"; handlers pass the same id to
     * NotificationCompat.Builder, so changing a type string changes the channel a notification
     * lands in.
     */
    public String getChannelId() {
        return type.getType();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getImportance() {
        return importance;
    }
}
