/*
 * Gathers build, locale, screen and environment details into a fresh JSON object on each call.
 * toJson and the static collectDeviceInfo return the same result, so callers can use it with or
 * without an instance.
 */
package com.syvalio.discovery.metrics;

import android.os.Build;
import android.util.Log;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements EventData {

    @Override
    public final JSONObject toJson() {
        // Delegates to the static builder, so nothing is cached and each call reads the current
        // values again.
        return collectDeviceInfo();
    }

    public static JSONObject collectDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("artifactId", NimEnv.getArtifactId());
            json.put("brand", Build.BRAND);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("hardware", Build.HARDWARE);
            json.put("version", Build.VERSION.RELEASE);
            json.put("device", Build.DEVICE);
            json.put("display", Build.DISPLAY);
            json.put("product", Build.PRODUCT);
            json.put("osFamily", "Android");
            // Uses the default Locale's text form, such as en_US, read at call time.
            json.put("languageSettings", Locale.getDefault().toString());
            // Stores the DisplayMetrics toString text, not separate width and height numbers.
            json.put("screenSize", NimApplication.getInstance().getResources().getDisplayMetrics().toString());
            json.put("deviceClass", NimEnv.getDeviceClass());
        } catch (JSONException e) {
            // A put failure is logged, and the partly filled object is still returned, so later
            // keys may be missing.
            Log.i("DeviceInfo", e.getMessage(), e);
        }
        return json;
    }

}
