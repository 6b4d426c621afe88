/*
 * Holds a lazily created singleton with no state, plus a flag read once from a boolean resource.
 */
package com.syvalio.discovery.api;

import com.syvalio.discovery.R;
import com.syvalio.discovery.NimApplication;

public class SignInApi {
    /**
     * Read when the class initialises, so NimApplication's instance must already exist when
     * SignInApi is first used.
     */
    public static final boolean signInEnabled = NimApplication.getInstance().getResources().getBoolean(R.bool.use_partner_subscriber_key);

    // singleton
    private static SignInApi instance;

    private SignInApi() {
    }

    public static synchronized SignInApi getInstance() {
        if (instance == null) {
            instance = new SignInApi();
        }
        return instance;
    }
}
