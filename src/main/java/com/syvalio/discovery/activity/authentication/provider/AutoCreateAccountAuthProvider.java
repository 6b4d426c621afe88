/*
 * Turns AutoCreateAccountCredentials into an auto-create-account request to the secure store API
 * and wraps the reply as an AuthenticationResponse for the caller's stream.
 */
package com.syvalio.discovery.activity.authentication.provider;

import android.text.TextUtils;

import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.activity.authentication.credentials.AutoCreateAccountCredentials;
import com.syvalio.discovery.activity.authentication.credentials.Credentials;
import com.syvalio.discovery.activity.authentication.response.AuthenticationResponse;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.ApiResponse;

import io.reactivex.Observable;

/**
 * This class is purely for Auto Create Accounts -- NOT for Create Account.
 */
public class AutoCreateAccountAuthProvider implements AuthProvider {

    /**
     * Stays null until setCredentials runs; authenticate dereferences it directly, so calling
     * authenticate first ends in a NullPointerException.
     */
    private AutoCreateAccountCredentials credentials;

    @Override
    public final Observable<ApiResponse> authenticate() {
        String email = credentials.email;

        // Without an email the sales channel is sent instead
        if (TextUtils.isEmpty(email)) {
            // TextUtils.isEmpty counts null as empty too, so a null email takes this branch as
            // well.
            email = NimEnv.getSalesChannel();
        }

        // The provider, access token and account id all come from socialAccountInfo, which must be
        // non-null.
        return ApiProvider.getSecureStoreApi()
                .autoCreateAccount(email,
                        credentials.socialAccountInfo.getProvider(),
                        credentials.socialAccountInfo.getAccessToken(),
                        credentials.socialAccountInfo.getAccountId())
                .map(AuthenticationResponse::new);
    }

    @Override
    public final void setCredentials(Credentials credentials) {
        // Any other Credentials type fails here with a ClassCastException rather than later in
        // authenticate.
        this.credentials = (AutoCreateAccountCredentials) credentials;
    }

}
