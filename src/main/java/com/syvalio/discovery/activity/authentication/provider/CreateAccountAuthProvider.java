/*
 * Registers a new account from TextureCredentials through the secure store API's create-account
 * call, returning the reply as an AuthenticationResponse.
 */
package com.syvalio.discovery.activity.authentication.provider;

import com.syvalio.discovery.activity.authentication.credentials.Credentials;
import com.syvalio.discovery.activity.authentication.credentials.TextureCredentials;
import com.syvalio.discovery.activity.authentication.response.AuthenticationResponse;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.ApiResponse;

import io.reactivex.Observable;

public class CreateAccountAuthProvider implements AuthProvider {

    protected TextureCredentials credentials;

    @Override
    public final Observable<ApiResponse> authenticate() {
        // Only null is rejected; empty strings pass through to the request. The exception is
        // thrown by authenticate itself, before any Observable exists, so subscribers never see it
        // as an onError.
        if (credentials.username != null && credentials.password != null) {
            return ApiProvider.getSecureStoreApi()
                    .createAccount("NIM", credentials.username, credentials.password, true)
                    .map(AuthenticationResponse::new);
        } else {
            throw new IllegalStateException("Attempted Sign-in without credentials.");
        }
    }

    @Override
    public final void setCredentials(Credentials credentials) {
        // Throws ClassCastException for any other Credentials type.
        this.credentials = (TextureCredentials) credentials;
    }
}
