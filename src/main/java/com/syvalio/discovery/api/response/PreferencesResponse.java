/*
 * Reads the email and tray notification preferences as nullable Boolean flags.
 */
package com.syvalio.discovery.api.response;

public class PreferencesResponse extends ApiResponse {
    public Prefs result;

    public static class Prefs {
        public Boolean email_notification_preference;
        public Boolean tray_notification_preference;
    }
}
