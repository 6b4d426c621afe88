// Stand-in for the Appboy SDK's notification-factory type (not served by any registry here): the
// app registers its own factory through Appboy.setCustomAppboyNotificationFactory. This stand-in
// receives no pushes, so it never calls the factory.
package com.appboy;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

public interface IAppboyNotificationFactory {
    /**
     * Builds the notification for a push; notificationExtras are the push's own extras,
     * appboyExtras the key-value pairs set in the campaign. Null shows no notification.
     */
    Notification createNotification(Context context, Bundle notificationExtras, Bundle appboyExtras);
}
