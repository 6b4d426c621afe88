/*
 * Gives each notification kind a fixed integer id for posting notifications.
 */
package com.syvalio.discovery.service.notification;

public enum NotificationType {
    ENTITLEMENT_CHANGE(0),
    APPBOY_MARKETING_PUSH(2);

    public final int notificaitonId;

    private NotificationType(int notificaitonId) {
        this.notificaitonId = notificaitonId;
    }
}
