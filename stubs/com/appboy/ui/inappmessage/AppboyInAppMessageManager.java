// Stand-in for the Appboy UI library's AppboyInAppMessageManager (not served by any registry
// here): keeps the listener the app sets; no in-app messages ever arrive, so nothing is shown.
package com.appboy.ui.inappmessage;

import android.content.Context;

import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;

public class AppboyInAppMessageManager {
    private static final AppboyInAppMessageManager instance = new AppboyInAppMessageManager();
    private IInAppMessageManagerListener customListener;

    public static AppboyInAppMessageManager getInstance() {
        return instance;
    }

    /** There are no message events to subscribe to here. */
    public void ensureSubscribedToInAppMessageEvents(Context context) {
    }

    public synchronized void setCustomInAppMessageManagerListener(IInAppMessageManagerListener listener) {
        customListener = listener;
    }
}
