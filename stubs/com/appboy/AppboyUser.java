// Stand-in for the Appboy SDK's AppboyUser (not served by any registry here): holds the user id,
// email and custom attributes the app sets; nothing is sent.
package com.appboy;

import java.util.HashMap;
import java.util.Map;

public class AppboyUser {
    private String userId;
    private String email;
    private final Map<String, String> customAttributes = new HashMap<>();

    AppboyUser() {
    }

    /** A new user starts with no email and no attributes. */
    synchronized void changeTo(String userId) {
        this.userId = userId;
        this.email = null;
        customAttributes.clear();
    }

    public synchronized String getUserId() {
        return userId;
    }

    /**
     * Always returns true here, whereas the SDK returns false for an email address it rejects.
     */
    public synchronized boolean setEmail(String email) {
        this.email = email;
        return true;
    }

    public synchronized boolean setCustomUserAttribute(String key, String value) {
        customAttributes.put(key, value);
        return true;
    }
}
