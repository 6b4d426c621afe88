/*
 * States of an unlimited subscription, with the current one read from stored properties.
 */
package com.syvalio.discovery.utils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;

public enum UnlimitedStatus {
    ACTIVE,
    BASIC_CANCELLED,
    BASIC_CANCELLED_ENTITLED,
    PREMIUM_CANCELLED,
    PREMIUM_CANCELLED_ENTITLED,
    NONE;

    public final boolean hasFullAccess() {
        // An A_LA_CARTE purchase type also grants full access, whatever this status is.
        return this == ACTIVE || this == BASIC_CANCELLED_ENTITLED || this == PREMIUM_CANCELLED_ENTITLED || PurchaseType.A_LA_CARTE == PurchaseType.getCurrent();
    }

    public final boolean isActiveSubscription() {
        return this == ACTIVE || this == BASIC_CANCELLED_ENTITLED || this == PREMIUM_CANCELLED_ENTITLED;
    }

    /**
     * Unlike PurchaseType.fromString, an unknown stored name throws IllegalArgumentException here.
     */
    public static UnlimitedStatus getCurrent() {
        return valueOf(Property.UNLIMITED_STATUS.getString(NimApplication.getInstance(), NONE.name()));
    }
}
