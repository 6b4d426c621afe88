package com.syvalio.discovery.service.download;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * This is the collection of network types that can be specified for a download on
 * {@link DownloadJob#networkTypes}.
 */
public enum NetworkType {
    OFFLINE("OFFLINE"),
    /**
     * metricName differs from the constant name here.
     */
    MOBILE3G("CELLULAR"),
    WIFI("WIFI");

    public final String metricName;

    NetworkType(String metricName) {
        this.metricName = metricName;
    }

    /**
     * Shorthand conversion from Android network info object to Discovery's network type
     *
     * @param info NetworkInfo object from descriptor of current network state
     * @return A {@link NetworkType} enum value corresponding to the type of the provided {@link NetworkInfo}
     */
    public static NetworkType fromNetworkInfo(NetworkInfo info) {
        // In case NetworkInfo is null or not in a connected state return OFFLINE
        if (info == null || !info.isConnectedOrConnecting()) {
            return OFFLINE;
        }

        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            // WiMAX is treated as mobile.
            case ConnectivityManager.TYPE_WIMAX:
                return MOBILE3G;
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            default:
                Log.w("NIM NT", "Unknown network type.  Returning " + OFFLINE.name());
                // Any other type, such as Ethernet, is reported as OFFLINE.
                return OFFLINE;
        }
    }
}
