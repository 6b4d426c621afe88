/*
 * Maps navigation and overflow menu item ids to actions for any activity: opening settings, help,
 * support and legal pages, the upsell screen, the trial URL or sign-in, or logging out and
 * reopening the library. Several branches record an analytics event first. Every recognized id
 * returns true so the caller can stop there, and an unknown id is logged and returns false for the
 * caller to handle.
 */
package com.syvalio.discovery.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.syvalio.discovery.Library;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.activity.preferences.HelpSettings;
import com.syvalio.discovery.activity.settings.Settings;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;

import timber.log.Timber;

/**
 * That is util class to handle menu item action
 */
public final class MenuHandler {
    /**
     * Handles a menu item that is clicked.
     * True if the behavior was handled false otherwise.
     */
    public static boolean handleMenuItem(final Activity activity, final int menuItemId) {
        switch (menuItemId) {
            // The redeem-code item opens the trial URL and is recorded as a storefront open.
            case R.id.library_redeem_code:
                UserAnalytics.getInstance().sendEvent(UserAction.LIBRARY_OPEN_STOREFRONT, "");
                NimApplication.openTrialUrl(activity);
                return true;
            case R.id.library_settings:
                final Intent settingsIntent = new Intent(activity, Settings.class);
                settingsIntent.setAction(Intent.ACTION_VIEW);
                activity.startActivity(settingsIntent);
                return true;
            case R.id.library_upgrade:
                SubscribeUpsell.launch(activity);
                return true;
            case R.id.library_settings_help:
                UserAnalytics.getInstance().sendEvent(UserAction.HELP_OPEN, "");
                activity.startActivity(new Intent(activity, HelpSettings.class));
                return true;
            // The link comes from the property's default value. If no app can view it, the error
            // is logged and the item still counts as handled.
            case R.id.library_legal_notices:
                final Intent imprintIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(Property.LEGAL_NOTICE_LINK.getDefaultString(activity)));
                try {
                    activity.startActivity(imprintIntent);
                } catch (ActivityNotFoundException e) {
                    Timber.d(e);
                }
                return true;
            case R.id.library_logout:
                UserAnalytics.getInstance().sendEvent(UserAction.LOGOUT, "");
                // Logout happens before the library is reopened.
                NimApplication.logout();
                NimApplication.openLibrary(activity, true);
                return true;
            case R.id.library_open_settings:
                UserAnalytics.getInstance().trackLabelEvent(UserAction.NAVIGATION_MENU_CLICK, "SETTINGS");
                NimApplication.openSettings(activity);
                return true;
            case R.id.library_open_support:
                UserAnalytics.getInstance().sendEvent(UserAction.HELP_OPEN, "");
                final Intent supportIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(Property.SUPPORT_LINK.getDefaultString(activity)));
                try {
                    activity.startActivity(supportIntent);
                } catch (ActivityNotFoundException e) {
                    Timber.d(e);
                }
                return true;
            // Valid only when the activity is a Library, since it is cast without a check.
            case R.id.sign_in:
                ((Library) activity).onSignInButtonClicked(null);
                return true;
            default:
                Timber.e("Unrecognized menu item!  %d", menuItemId);
                return false;
        }
    }
}
