/*
 * Shows the help menu. onCreate sets up the toolbar and banner like the other settings screens and
 * puts HelpSettingsFragment into the container. The fragment inflates settings_help and wires four
 * preference keys. Three of them open the What's New, reading and managing help activities, and
 * the support key opens the support link in any app that handles ACTION_VIEW. The up arrow acts as
 * Back, and the Otto subscribers match those of the other help screens.
 */
package com.syvalio.discovery.activity.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.event.ExternalStorageAvailabilityChangeEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class HelpSettings extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        showBanner();

        // The support FragmentManager is needed because HelpSettingsFragment extends
        // PreferenceFragmentCompat, a support-library fragment.
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = new HelpSettingsFragment();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home; onBackPressed closes this
            // activity like the Back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Otto looks only at methods declared on the registered class, so this override makes the base
     * handler reachable.
     */
    @Subscribe
    @Override
    public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent event) {
        super.onNetworkStateChange(event);
    }

    @Subscribe
    @Override
    public void showExternalStorageRemovedSnackbar(ExternalStorageAvailabilityChangeEvent event) {
        super.showExternalStorageRemovedSnackbar(event);
    }

    @Subscribe
    public void onAuthenticationFailedEvent(AuthenticationFailedEvent event) {
        // A failed authentication takes the user out of help to the library screen.
        NimApplication.openLibrary(this);
    }

    /**
     * Static, so the framework can recreate the fragment by class name without an enclosing
     * activity instance.
     */
    public static class HelpSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_help);

            // findPreference returns null for a key missing from settings_help, so each key wired
            // here must exist in that resource or this call throws.
            findPreference("whats_new_version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getActivity(), WhatsNewVersionActivity.class);
                    startActivity(i);
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            findPreference("reading_magazines").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getActivity(), ReadingHelpActivity.class);
                    startActivity(i);
                    return true;
                }
            });

            findPreference("managing_magazines").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getActivity(), ManagingHelpActivity.class);
                    startActivity(i);
                    return true;
                }
            });

            findPreference("support").setOnPreferenceClickListener(preference -> {
                // The URL comes from the default string of Property.SUPPORT_LINK.
                Intent service = new Intent(Intent.ACTION_VIEW, Uri.parse(Property.SUPPORT_LINK
                    .getDefaultString(getActivity())));
                try {
                    startActivity(service);
                } catch (ActivityNotFoundException e) {
                    Timber.e(e);
                }
                return true;
            });
        }
    }
}
