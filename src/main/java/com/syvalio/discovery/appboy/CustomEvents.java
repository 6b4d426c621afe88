/*
 * log sends the constant's name as the Appboy event name, so renaming a constant changes the event
 * that is recorded.
 */
package com.syvalio.discovery.appboy;

import android.content.Context;

import com.appboy.Appboy;

/**
 * Custom events sent to Appboy; the constant name is the event name.
 */
public enum CustomEvents {
    Login,
    loginFail,
    androidSignUp,
    startAndroidPurchase,
    upsellAndroidContinue;

    public final void log(Context context) {
        Appboy.getInstance(context).logCustomEvent(name());
    }
}
