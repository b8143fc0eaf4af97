/*
 * Lists notificationType values as they arrive in message data; getType returns that value, which
 * for DEFAULT, RATE and PARCEL also serves as the channel id.
 */
package com.seldero.yourdpd.notifications;

public enum NotificationTypeEnum {
    DEFAULT("default"),
    PARCEL("parcel"),
    RATE("rate"),
    VOUCHER("voucher"),
    PROVIDE_OTHER_CONTACT("notifications"),
    UPDATE_SETTINGS("pref"),
    SENT_PARCEL("sentParcel"),
    SEND_PARCEL("send_parcel"),
    DPD_SPACE_INVITE("design_invite"),
    DPD_SPACE_POLL_CLOSED("design_space_poll_closed"),
    DPD_SPACE_NEW_IDEAS_IN_CATEGORY("new_ideas_in_category");

    private String value;

    NotificationTypeEnum(String value) {
        this.value = value;
    }

    public String getType() {
        return value;
    }
}
