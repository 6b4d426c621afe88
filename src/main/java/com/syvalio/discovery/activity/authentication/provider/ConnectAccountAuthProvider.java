/*
 * Sends ConnectAccountCredentials to the secure store API's connect-account call and maps the
 * reply into an AuthenticationResponse.
 */
package com.syvalio.discovery.activity.authentication.provider;

import com.syvalio.discovery.activity.authentication.credentials.ConnectAccountCredentials;
import com.syvalio.discovery.activity.authentication.credentials.Credentials;
import com.syvalio.discovery.activity.authentication.response.AuthenticationResponse;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.ApiResponse;

import io.reactivex.Observable;

public class ConnectAccountAuthProvider implements AuthProvider {

    /**
     * Null until setCredentials runs; each call replaces it.
     */
    private ConnectAccountCredentials credentials;

    @Override
    public final Observable<ApiResponse> authenticate() {
        // Needs setCredentials to have run with a non-null socialAccountInfo; the call's last
        // argument is always false here.
        return ApiProvider.getSecureStoreApi()
                .connectAccount(credentials.email,
                        credentials.socialAccountInfo.getProvider(),
                        credentials.socialAccountInfo.getAccessToken(),
                        credentials.socialAccountInfo.getAccountId(),
                        false)
                .map(AuthenticationResponse::new);
    }

    @Override
    public final void setCredentials(Credentials credentials) {
        // A non-ConnectAccountCredentials argument throws ClassCastException here.
        this.credentials = (ConnectAccountCredentials) credentials;
    }

}
