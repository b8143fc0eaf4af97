/*
 * Gives each notification button a fixed name, a button label and a drawable resource for its
 * icon. The constants hold only data, read through the getters, and each name string matches its
 * constant's own name.
 */
package com.seldero.yourdpd.notifications;

import com.lanlalix.yourdpd.R;

/**
 * Buttons of a parcel notification. The name is stored as "notificationAction" and becomes the
 * action of the intent that opens MainActivity.
 */
public enum NotificationActionTypeEnum {
    SHOW("SHOW", "Options", R.drawable.ic_notification_action_options),
    DDET("DDET", "Details", R.drawable.ic_notification_action_details),
    DRVR("DRVR", "Driver", R.drawable.ic_notification_action_driver),
    HOME("HOME", "Home", R.drawable.ic_notification_action_home);

    /**
     * A private field of this enum, separate from Enum's own name; getName returns it, and for
     * every constant here it equals name().
     */
    private String name;
    private String label;
    private int icon;

    NotificationActionTypeEnum(String name, String label, int icon) {
        this.name = name;
        this.label = label;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public int getIcon() {
        return icon;
    }
}
