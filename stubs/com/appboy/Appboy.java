// Stand-in for the Appboy SDK (not served by any registry here): a marketing SDK that, in this
// build, keeps the current user and the custom events it is given and sends nothing anywhere.
package com.appboy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Appboy {
    private static Appboy instance;
    private static IAppboyNotificationFactory customNotificationFactory;

    private final AppboyUser currentUser = new AppboyUser();
    private final List<String> customEvents = new ArrayList<>();

    private Appboy() {
    }

    /**
     * The context is ignored here, and one instance serves the whole process; the SDK reads its
     * configuration through that context.
     */
    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    public static void setCustomAppboyNotificationFactory(IAppboyNotificationFactory factory) {
        customNotificationFactory = factory;
    }

    /** Sessions are only marked by the calls; nothing is recorded or sent. */
    public void openSession(Activity activity) {
    }

    public void closeSession(Activity activity) {
    }

    public synchronized void changeUser(String userId) {
        currentUser.changeTo(userId);
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void logCustomEvent(String eventName) {
        customEvents.add(eventName);
    }
}
