/*
 * Builds each Appboy push as a NotificationCompat notification. It first makes sure the
 * entitlement channel exists. It then builds a pending intent that opens the library screen and
 * picks a small icon by platform version before building the notification.
 */
package com.syvalio.discovery.appboy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.appboy.IAppboyNotificationFactory;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.R;
import com.syvalio.discovery.service.notification.NotificationUtils;

/**
 * Builds Appboy push notifications with the app's status icon and channel. The push carries its
 * title under "t" and its text under "a"; a tap opens the library.
 */
public class NimAppboyNotificationFactory implements IAppboyNotificationFactory {

    @Override
    public Notification createNotification(Context context, Bundle notificationExtras, Bundle appboyExtras) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later, a notification can be posted only to a channel that already
        // exists, so the channel is created before the notification is built.
        NotificationUtils.createEntitlementChannel(notificationManager);

        Intent intent = new Intent(context, Library.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a library activity already in the task and
        // closes the activities above it, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Versions older than Lollipop get one icon, and Lollipop and later get the other.
        int icon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? R.drawable.ic_nim_status_notification : R.drawable.ic_nim_status_notification_lollipop;
        // The notification is posted to this channel id.
        return new NotificationCompat.Builder(context, "com_syvalio_discovery_entitlement_change")
                .setSmallIcon(icon)
                .setContentTitle(notificationExtras.getString("t"))
                .setContentText(notificationExtras.getString("a"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }
}
