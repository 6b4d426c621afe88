/*
 * Fetches the user's notification preferences on a background thread and writes any flags the
 * server returns into the Property store. fetchPreferences keeps at most one task running at a
 * time through the static instance. Each call replaces the listener, and only the most recent
 * listener is told when the pull finishes.
 */
package com.syvalio.discovery.api;

import android.os.AsyncTask;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.api.response.PreferencesResponse;

import timber.log.Timber;

/**
 * Task to pull preference data from the server. The results of the pull are saved to the app Property datastore.
 */
public class PullPreferences extends AsyncTask<Void, Void, Void> {

    public interface PreferenceListener {
        void onPreferencesPulled();
    }

    private PreferenceListener listener;
    private static PullPreferences instance;

    private PullPreferences() {
    }

    /**
     * A call made while a pull is running starts no new task; it only swaps the listener, so an
     * earlier caller is not notified.
     */
    public static void fetchPreferences(PreferenceListener listener) {
        if (instance == null) {
            instance = new PullPreferences();
            instance.execute();
        }

        // The listener is set after execute(), but it is only read in onPostExecute on the main
        // thread.
        instance.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        pullFromServer();
        return null;
    }

    private static void pullFromServer() {
        try {
            // get the preferences
            PreferencesResponse preferences = ApiProvider.getSecureStoreApi().getUserPreferences().execute().body();

            // update the emailNotification preference in Property datastore
            Boolean emailNotification = preferences.result.email_notification_preference;
            // A missing flag leaves the stored value untouched instead of overwriting it.
            if (emailNotification != null) {
                Property.email_notification_preference.putBoolean(NimApplication.getInstance(), emailNotification.booleanValue());
            }

            // update the trayNotification preference in Property datastore
            Boolean trayNotification = preferences.result.tray_notification_preference;
            if (trayNotification != null) {
                Property.tray_notification_preference.putBoolean(NimApplication.getInstance(), trayNotification.booleanValue());
            }
        } catch (Exception e) {
            // A failed request, a null body or a null result all end up here, so the listener is
            // still called even though nothing was updated.
            Timber.e(e, "Exception pulling preferences from server");
        }
    }

    @Override
    public void onPostExecute(Void aVoid) {
        if (listener != null) {
            listener.onPreferencesPulled();
        }
        // Clearing the instance lets the next fetchPreferences start a new pull.
        instance = null;
    }
}
