/*
 * Lists the purchase types a user can hold and reads the current one from stored properties,
 * turning unknown names into NONE.
 */
package com.syvalio.discovery.utils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;

import timber.log.Timber;

public enum PurchaseType {
    UNLIMITED_BASIC,
    UNLIMITED_PREMIUM,
    CURRENT_SUBSCRIBER_WEEKLY,
    CURRENT_SUBSCRIBER,
    CANCELLED_SUBSCRIBER,
    SINGLE_ISSUE,
    A_LA_CARTE,
    NONE;

    /**
     * A_LA_CARTE and NONE are always limited; any other type is also limited while the stored
     * unlimited status is BASIC_CANCELLED or PREMIUM_CANCELLED.
     */
    public final boolean isLimitedAccess() {
        return this == A_LA_CARTE || this == NONE || UnlimitedStatus.getCurrent() == UnlimitedStatus.BASIC_CANCELLED || UnlimitedStatus.getCurrent() == UnlimitedStatus.PREMIUM_CANCELLED;
    }

    public final boolean isUnlimited() {
        return this == UNLIMITED_PREMIUM || this == UNLIMITED_BASIC;
    }

    public static PurchaseType getCurrent() {
        return fromString(Property.PURCHASE_TYPE.getString(NimApplication.getInstance(), NONE.name()));
    }

    /**
     * Only IllegalArgumentException is caught, so a null name throws NullPointerException from
     * valueOf.
     */
    public static PurchaseType fromString(String s) {
        try {
            return valueOf(s);
        } catch (IllegalArgumentException e) {
            Timber.e(e, "Unknown purchase type [%s].  Defaulting to NONE.", s);
            return NONE;
        }
    }
}
