/*
 * Sends the locally stored email and tray notification flags to the server on a background thread.
 * Missing values use the Property defaults. Failures are logged at info level and dropped, and
 * nothing is stored from the reply.
 */
package com.syvalio.discovery.api;

import android.os.AsyncTask;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;

import timber.log.Timber;

public class PushPreferences extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        pushPreferences();
        return null;
    }

    private static void pushPreferences() {
        try {
            boolean emailPreference = Property.email_notification_preference.getBooleanDefault(NimApplication.getInstance());
            boolean trayPreference = Property.tray_notification_preference.getBooleanDefault(NimApplication.getInstance());
            ApiProvider.getSecureStoreApi().postUserPreferences(emailPreference, trayPreference).execute(); // response is ignored
        } catch (Exception e) {
            Timber.i(e, "Error pushing preferences to server");
        }
    }
}
