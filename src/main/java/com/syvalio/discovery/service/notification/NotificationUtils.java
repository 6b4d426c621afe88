/*
 * Creates the Android 8+ notification channels for entitlement changes and for issue preparation.
 * On older versions both methods do nothing. In each channel the id and the user-visible name are
 * the same string.
 */
package com.syvalio.discovery.service.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtils {
    /**
     * The caller supplies the manager. The other method looks one up from the context.
     */
    public static void createEntitlementChannel(NotificationManager notificaitonManager) {
        if (Build.VERSION.SDK_INT >= 26) {
            String name = "com_syvalio_discovery_entitlement_change";
            NotificationChannel newChannel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT);
            newChannel.enableLights(true);
            newChannel.setLightColor(-65281);
            newChannel.setLockscreenVisibility(0);
            notificaitonManager.createNotificationChannel(newChannel);
        }
    }

    public static void createIssuePreparationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            String name = "com_syvalio_discovery_issue_preparation_service";
            // Uses low importance with lights off, unlike the default-importance, light-enabled
            // entitlement channel.
            NotificationChannel newChannel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_LOW);
            newChannel.enableLights(false);
            newChannel.setLockscreenVisibility(1);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(newChannel);
        }
    }
}
