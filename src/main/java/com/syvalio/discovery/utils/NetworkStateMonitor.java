/*
 * Tracks the device's connectivity and reacts when it changes. startMonitoring records a start
 * time, runs one change check, then registers a new instance, kept in
 * NimApplication.networkStateMonitor, for connectivity broadcasts. onReceive and
 * isNetworkConnected both lead into handleConnectivityChange. That method compares the live active
 * network with the static connected flag and currentNetworkInfo, posts events, starts downloads on
 * reconnect, stops per-network download metrics and records how long the previous network lasted.
 * stopMonitoring records a final metric, zeroes lastChangeMillis so no more metrics are recorded,
 * and unregisters the receiver.
 */
package com.syvalio.discovery.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.api.task.ConfigurationTask;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.metrics.DownloadPerformanceMetricTask;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.service.Trigger;
import com.syvalio.discovery.service.download.NetworkType;
import com.syvalio.discovery.service.issue.IssuePreparationService;

public class NetworkStateMonitor extends BroadcastReceiver {
    /**
     * Last seen connected state; it differs from the live state only until
     * handleConnectivityChange runs.
     */
    private static boolean connected;
    static volatile NetworkInfo currentNetworkInfo;
    /**
     * Start of the current network period in epoch milliseconds; 0 turns metric recording off.
     */
    static volatile long lastChangeMillis;

    static {
        // Seeds the comparison state at class load, so the first change check compares against the
        // network as it was then rather than against nothing.
        ConnectivityManager connectivityManager = (ConnectivityManager) NimApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        connected = networkInfo != null && networkInfo.isConnected();
        currentNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A connectivity broadcast carrying reason "dataDisabled" gets an extra
            // MobileDataDisabledEvent before the usual handling.
            if (intent.hasExtra("reason") && intent.getStringExtra("reason").compareTo("dataDisabled") == 0) {
                Events.postOnMainThread(new NetworkEvents.MobileDataDisabledEvent());
            }
            handleConnectivityChange();
        }
    }

    private static synchronized void setCurrentNetworkInfo(NetworkInfo networkInfo) {
        currentNetworkInfo = networkInfo;
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) NimApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Reads the live network rather than the cached flag; when they disagree, a change check is
     * queued on the main thread and the live value is still returned at once.
     */
    public static boolean isNetworkConnected() {
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (isConnected != connected) {
            new Handler(Looper.getMainLooper()).post(() -> handleConnectivityChange());
        }
        return isConnected;
    }

    public static boolean isOnMobile3G() {
        return NetworkType.fromNetworkInfo(getConnectivityManager().getActiveNetworkInfo()) == NetworkType.MOBILE3G;
    }

    /**
     * Returns the live active network, not the cached currentNetworkInfo field.
     */
    public static NetworkInfo getCurrentNetworkInfo() {
        return getConnectivityManager().getActiveNetworkInfo();
    }

    public static void stopMonitoring() {
        // Closes the open period against the current network before lastChangeMillis is zeroed,
        // since a zero value would suppress it.
        recordNetworkChangeMetric(getConnectivityManager().getActiveNetworkInfo());
        lastChangeMillis = 0;
        NimApplication context = NimApplication.getInstance();
        if (NimApplication.networkStateMonitor != null) {
            context.unregisterReceiver(NimApplication.networkStateMonitor);
        }
    }

    public static void startMonitoring() {
        lastChangeMillis = System.currentTimeMillis();
        handleConnectivityChange();
        NimApplication context = NimApplication.getInstance();
        synchronized (NimApplication.class) {
            NimApplication.networkStateMonitor = new NetworkStateMonitor();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(NimApplication.networkStateMonitor, filter);
    }

    /**
     * Acts only when the connected state flipped or the network type changed, and treats
     * currentNetworkInfo as the previous network throughout.
     */
    private static void handleConnectivityChange() {
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        // equals is true when the connected state flipped, e.g. connected was false and the active
        // network is now connected.
        boolean equals = connected != (networkInfo != null && networkInfo.isConnected());
        connected = networkInfo != null && networkInfo.isConnected();
        if (equals || NetworkType.fromNetworkInfo(currentNetworkInfo) != NetworkType.fromNetworkInfo(networkInfo)) {
            Events.postOnMainThread(new NetworkEvents.NetworkStateChangeEvent(currentNetworkInfo, equals));
            if (equals) {
                // connected was already updated above, so this normally agrees with it and queues
                // no second check.
                if (isNetworkConnected()) {
                    IssuePreparationService.startIssueDownloadService();
                    new ConfigurationTask().execute(new Void[0]);
                } else {
                    // Losing the connection posts through Events.post rather than
                    // postOnMainThread.
                    Events.post(new NetworkEvents.OutageThresholdReachedEvent());
                }
            }
            // The previous network's download metric stops when the network is gone (unless the
            // previous one was null or OFFLINE) or when two present networks differ in transport
            // type.
            if (networkInfo == null) {
                if (!(currentNetworkInfo == null || NetworkType.fromNetworkInfo(currentNetworkInfo) == NetworkType.OFFLINE)) {
                    DownloadPerformanceMetricTask.stop(NetworkType.fromNetworkInfo(currentNetworkInfo).metricName);
                }
            } else if (!(currentNetworkInfo == null || networkInfo.getType() == currentNetworkInfo.getType())) {
                DownloadPerformanceMetricTask.stop(NetworkType.fromNetworkInfo(currentNetworkInfo).metricName);
            }
            if (NetworkType.fromNetworkInfo(getConnectivityManager().getActiveNetworkInfo()) == NetworkType.WIFI) {
                IssuePreparationService.checkForAutoDownload(Trigger.NETWORK_CHANGE);
            }
            // A period metric is recorded unless type and connected state are both unchanged, or
            // both networks are null; e.g. connected WiFi to connected mobile records one, named
            // after the previous WiFi type.
            boolean shouldRecordMetric = true;
            if (networkInfo != null) {
                if (currentNetworkInfo != null && NetworkType.fromNetworkInfo(networkInfo) == NetworkType.fromNetworkInfo(currentNetworkInfo) && networkInfo.isConnected() == currentNetworkInfo.isConnected()) {
                    shouldRecordMetric = false;
                }
            } else if (currentNetworkInfo == null) {
                shouldRecordMetric = false;
            }
            if (shouldRecordMetric) {
                recordNetworkChangeMetric(currentNetworkInfo);
            }
            // Stored last because every check above needs the previous network.
            setCurrentNetworkInfo(networkInfo);
        }
    }

    /**
     * Sends the milliseconds since lastChangeMillis under the given network type's metric name,
     * then starts a new period; e.g. lastChangeMillis 10,000 and now 70,000 reports 60,000.
     * Nothing is sent while lastChangeMillis is 0.
     */
    private static void recordNetworkChangeMetric(NetworkInfo currentNetworkInfo) {
        if (lastChangeMillis > 0) {
            long now = System.currentTimeMillis();
            UserAnalytics.getInstance().trackStorageEventWithoutPresentation(UserAction.NETWORK_CHANGE, "0", null, now - lastChangeMillis, 0, NetworkType.fromNetworkInfo(currentNetworkInfo).metricName);
            lastChangeMillis = now;
        }
    }
}
