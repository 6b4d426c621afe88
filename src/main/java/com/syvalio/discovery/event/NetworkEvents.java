/*
 * Otto events about the network. Two of them are plain markers with no fields, and
 * NetworkStateChangeEvent carries a connected flag plus an optional NetworkInfo.
 */
package com.syvalio.discovery.event;

import android.net.NetworkInfo;

/**
 * This holds Otto events about the network.
 */
public class NetworkEvents {

    public static class MobileDataDisabledEvent extends BaseOttoEvent {}
    public static class OutageThresholdReachedEvent extends BaseOttoEvent {

    }
    /**
     * An event containing the network availability status
     */
    public static class NetworkStateChangeEvent extends BaseOttoEvent {
        public final boolean connected;
        public final NetworkInfo networkInfo;

        /**
         * The no-argument form reports connected as true with no NetworkInfo, so listeners cannot
         * rely on networkInfo being non-null.
         */
        public NetworkStateChangeEvent() {
            this(null, true);
        }
        public NetworkStateChangeEvent(NetworkInfo info, boolean isConnected) {
            this.connected = isConnected;
            this.networkInfo = info;
        }
    }
}
