/*
 * Each constant's name is used as the Appboy custom attribute key, so renaming a constant changes
 * the key that is sent.
 */
package com.syvalio.discovery.appboy;

import com.appboy.AppboyUser;

/**
 * Custom attributes set on the Appboy user; the constant name is the attribute key.
 */
public enum CustomAttributes {
    subscriber_type;

    public final void set(AppboyUser user, String value) {
        user.setCustomUserAttribute(name(), value);
    }
}
