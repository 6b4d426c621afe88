/*
 * Clears the stored list of unread issue notifications whenever this service handles an intent,
 * whatever the intent holds.
 */
package com.syvalio.discovery.service.notification;

import android.app.IntentService;
import android.content.Intent;

import com.syvalio.discovery.Property;

import timber.log.Timber;

public class CleanupEntitlementNotificationIntentService extends IntentService {
    public CleanupEntitlementNotificationIntentService() {
        super("Cleanup Entitlement Notifications");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Property.UNREAD_ISSUE_NOTIFICATIONS.putString(this, null);
        Timber.i("Reset unread issue notifications list");
    }
}
