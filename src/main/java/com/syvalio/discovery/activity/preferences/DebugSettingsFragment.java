/*
 * Defines change listeners for debug preferences: one switches the API configuration, one resets
 * the API provider and one toggles strict mode. The configuration listener maps the chosen list
 * index to a string-array resource and stores its version and base URL in shared preferences. It
 * then resets the API, empties the metrics tables, queues a ConfigurationTask and sets
 * configurationReset. Each listener returns true, so the preference keeps the new value.
 */
package com.syvalio.discovery.activity.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.task.ConfigurationTask;
import com.syvalio.discovery.db.DiscoveryDatabase;
import com.syvalio.discovery.db.MetricsDatabase;

public class DebugSettingsFragment extends PreferenceFragment {

    /**
     * Set to true after a configuration switch; nothing in this class sets it back to false.
     */
    boolean configurationReset = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private final Preference.OnPreferenceChangeListener configPreferenceListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference configListPref = (ListPreference) preference;
            String configValue = (String) newValue;
            final Resources resources = getResources();
            final TypedArray configArrays = resources.obtainTypedArray(R.array.preferences_config_arrays);
            // The list value is an index into the typed array of config arrays, and an entry that
            // is not a resource reference yields the custom array. A non-numeric value makes
            // parseInt throw.
            int resourceId = configArrays.getResourceId(Integer.parseInt(configValue), R.array.preferences_config_array_custom);
            // Each config array must hold at least two strings: the label at index 0, used in the
            // summary, and the base URL at index 1.
            final String[] configInfo = resources.getStringArray(resourceId);

            SharedPreferences.Editor preferences = Property.getPreferences(getActivity()).edit();
            preferences.putString(resources.getString(R.string.property_api_config_version), configValue);
            preferences.putString(resources.getString(R.string.property_api_base_url), configInfo[1]);
            // Dropping this stamp discards the record of when configuration was last updated under
            // the old settings.
            preferences.remove(Property.LAST_CONFIGURATION_UPDATE.name());
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            preferences.apply();

            configListPref.setSummary(resources.getString(R.string.pref_config_summary, configInfo[0]));

            // The TypedArray goes back to the pool here and must not be read afterwards.
            configArrays.recycle();

            // The reset runs only after the new version and URL are stored.
            ApiProvider.reset();

            // Metrics collected against the previous configuration are discarded
            MetricsDatabase metrics = DiscoveryDatabase.getMetrics();
            // Both deletes run synchronously on the thread that delivers the preference change.
            metrics.database.execSQL("DELETE FROM user_event");
            metrics.database.execSQL("DELETE FROM counted_event");

            // The serial executor runs queued tasks one at a time, in the order they were
            // submitted.
            new ConfigurationTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            configurationReset = true;

            return true;
        }
    };

    private final Preference.OnPreferenceChangeListener apiRefreshListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return refreshApi();
        }
    };

    private final Preference.OnPreferenceChangeListener debugModeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return toggleDebugMode(newValue);
        }
    };

    /**
     * Returning true accepts the changed value.
     */
    final static boolean refreshApi() {
        ApiProvider.reset();
        return true;
    }

    /**
     * newValue must be a Boolean; a null would throw when it is unboxed in the if.
     */
    final static boolean toggleDebugMode(Object newValue) {
        Boolean toggled = (Boolean) newValue;

        if (toggled) {
            NimApplication.enableStrictMode();
        } else {
            NimApplication.disableStrictMode();
        }
        return true;
    }
}
