/*
 * Seeds default app settings on first run and fills in any keys added later. Every put is queued
 * on one editor over Property.getPreferences and applied together at the end. Every absence check
 * reads the existingPreferences argument, never the pending edits, so a key queued earlier in the
 * same call still counts as absent. Values already present are never overwritten.
 */
package com.syvalio.discovery.utils;

import com.syvalio.discovery.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.syvalio.discovery.Property;

import java.util.UUID;

public final class PropertiesInitializer {
    public static void initialize(Context applicationContext, SharedPreferences existingPreferences) {
        Resources res = applicationContext.getResources();
        Editor prefsEditor = Property.getPreferences(applicationContext).edit();

        // Integer resources are widened to long here, so these keys must be read back as longs.
        putLongIfAbsent(existingPreferences, prefsEditor, Property.STORAGE_SOFT_CAP.name(), 50L);
        // A random identifier is generated on each call but stored only the first time, so the
        // device keeps its first UUID.
        putStringIfAbsent(existingPreferences, prefsEditor, Property.DEVICE_UUID.name(), UUID.randomUUID().toString());
        putStringIfAbsent(existingPreferences, prefsEditor, Property.PURCHASE_TYPE.name(), PurchaseType.NONE.name());
        putLongIfAbsent(existingPreferences, prefsEditor, Property.RATING_PROMPT_INTERVAL.name(), res.getInteger(R.integer.default_rating_prompt_interval));
        putBooleanIfAbsent(existingPreferences, prefsEditor, Property.APP_RATING_NEEDED.name(), true);
        putLongIfAbsent(existingPreferences, prefsEditor, Property.APP_RATING_MARK.name(), 0L);
        putBooleanIfAbsent(existingPreferences, prefsEditor, Property.email_notification_preference.name(), res.getBoolean(R.bool.default_email_notifications));
        putBooleanIfAbsent(existingPreferences, prefsEditor, Property.tray_notification_preference.name(), res.getBoolean(R.bool.default_tray_notifications));

        // Without a stored config version, the version becomes "0" and the base URL becomes the
        // second entry of the string array named by the first item of preferences_config_arrays.
        // When that item has no resource id, preferences_config_array_custom is used instead;
        // either array must hold at least two entries.
        if (!existingPreferences.contains(res.getString(R.string.property_api_config_version))) {
            TypedArray ta = res.obtainTypedArray(R.array.preferences_config_arrays);
            String[] entries = res.getStringArray(ta.getResourceId(0, R.array.preferences_config_array_custom));
            prefsEditor.putString(res.getString(R.string.property_api_config_version), Integer.toString(0));
            prefsEditor.putString(res.getString(R.string.property_api_base_url), entries[1]);
            // A TypedArray has to be recycled once its ids are read.
            ta.recycle();
        }
        // Same key as the base URL above; because the check reads existingPreferences, this put is
        // queued as well when the key was absent there.
        putStringIfAbsent(existingPreferences, prefsEditor, res.getString(R.string.property_api_base_url), res.getString(R.string.api_store_endpoint_url));
        putStringIfAbsent(existingPreferences, prefsEditor, res.getString(R.string.property_search_endpoint_url), res.getString(R.string.api_search_endpoint_url));
        putStringIfAbsent(existingPreferences, prefsEditor, res.getString(R.string.property_collections_endpoint_url), res.getString(R.string.api_collections_endpoint_url));
        putStringIfAbsent(existingPreferences, prefsEditor, res.getString(R.string.property_secure_store_endpoint_url), res.getString(R.string.api_secure_store_endpoint_url));
        putStringIfAbsent(existingPreferences, prefsEditor, Property.LEGAL_NOTICE_LINK.name(), res.getString(R.string.default_legal_notice_link));
        putStringIfAbsent(existingPreferences, prefsEditor, Property.SUPPORT_LINK.name(), res.getString(R.string.default_support_link));
        putStringIfAbsent(existingPreferences, prefsEditor, Property.STORE_URL.name(), res.getString(R.string.default_store_url));
        putStringIfAbsent(existingPreferences, prefsEditor, Property.SIGN_IN_URL.name(), res.getString(R.string.default_sign_in_url));
        putLongIfAbsent(existingPreferences, prefsEditor, Property.ENTITLEMENT_UPDATE_DELAY.name(), res.getInteger(R.integer.default_entitlement_update_delay));
        putStringIfAbsent(existingPreferences, prefsEditor, Property.START_TRIAL_URL.name(), res.getString(R.string.default_store_url));
        putStringIfAbsent(existingPreferences, prefsEditor, Property.DISABLE_TOUCH_ELEMENTS.name(), res.getString(R.string.default_disable_touch_elements));
        putStringIfAbsent(existingPreferences, prefsEditor, Property.DISABLE_SWIPE_ELEMENTS.name(), res.getString(R.string.default_disable_swipe_elements));
        putStringIfAbsent(existingPreferences, prefsEditor, Property.END_OF_LIFE_DATE.name(), res.getString(R.string.default_end_of_life_date));
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefsEditor.apply();
    }

    /**
     * The three helpers differ only in value type; each queues its put only when the key is
     * missing from existingPreferences.
     */
    private static void putStringIfAbsent(SharedPreferences existingPreferences, Editor editor, String key, String value) {
        if (!existingPreferences.contains(key)) {
            editor.putString(key, value);
        }
    }

    private static void putBooleanIfAbsent(SharedPreferences existingPreferences, Editor editor, String key, boolean value) {
        if (!existingPreferences.contains(key)) {
            editor.putBoolean(key, value);
        }
    }

    private static void putLongIfAbsent(SharedPreferences existingPreferences, Editor editor, String key, long value) {
        if (!existingPreferences.contains(key)) {
            editor.putLong(key, value);
        }
    }
}
