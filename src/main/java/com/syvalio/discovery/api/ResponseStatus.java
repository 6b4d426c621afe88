/*
 * Maps status names from the server to constants. fromString returns UNKNOWN for any unmatched or
 * null name and logs it as an error.
 */
package com.syvalio.discovery.api;

import timber.log.Timber;

public enum ResponseStatus {
    OK,
    AUTHENTICATION_FAILURE,
    ACCOUNT_FOUND_BY_EMAIL,
    ACCOUNT_NOT_FOUND,
    DUPLICATE_PURCHASE,
    AMAZON_ENTITLEMENT_FAILURE,
    ACCOUNT_ALREADY_LINKED,
    FLOODED_REQUEST,
    MUST_RESET_PASSWORD,
    RESOURCE_NOT_FOUND,
    SERVER_ERROR,
    INVALID_REQUEST,
    USER_ALREADY_EXISTS,
    UNKNOWN,
    UNDEFINED;

    /**
     * factory method to convert string to enum
     */
    public static ResponseStatus fromString(String s) {
        try {
            // valueOf needs an exact, case-sensitive constant name; a null throws
            // NullPointerException, which the catch also covers.
            return valueOf(s);
        }
        catch (IllegalArgumentException | NullPointerException ex) {
            Timber.e(ex, "Invalid response status: %s", s);
            return UNKNOWN;
        }
    }
}
