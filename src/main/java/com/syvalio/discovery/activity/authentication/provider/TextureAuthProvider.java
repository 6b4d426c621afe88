/*
 * Signs in with a username and password, choosing between the partner and the standard sign-in
 * call from a boolean resource, and maps the SignInResponse into an AuthenticationResponse.
 */
package com.syvalio.discovery.activity.authentication.provider;

import com.syvalio.discovery.R;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.activity.authentication.credentials.Credentials;
import com.syvalio.discovery.activity.authentication.credentials.TextureCredentials;
import com.syvalio.discovery.activity.authentication.response.AuthenticationResponse;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.ApiResponse;
import com.syvalio.discovery.api.response.SignInResponse;

import io.reactivex.Observable;

public class TextureAuthProvider implements AuthProvider {

    /**
     * Read once when the class initializes, so NimApplication must already exist then, and the
     * choice stays fixed for the life of the loaded class.
     */
    private static final boolean usePartnerSignIn =
            NimApplication.getInstance().getResources().getBoolean(R.bool.use_partner_sign_in);

    protected TextureCredentials credentials;

    @Override
    public final Observable<ApiResponse> authenticate() {
        if (credentials.username != null && credentials.password != null) {
            // Both branches yield Observable<SignInResponse>, so one map step below covers either
            // call.
            Observable<SignInResponse> authResponse = usePartnerSignIn ?
                    ApiProvider.getSecureStoreApi()
                            .rogersSignIn(credentials.username, credentials.password, true) :
                    ApiProvider.getSecureStoreApi()
                            .signIn(credentials.username,
                                    credentials.password,
                                    true);
            return authResponse.map(AuthenticationResponse::new);
        } else {
            // Thrown synchronously from authenticate when either field is null, not emitted
            // through the stream.
            throw new IllegalStateException("Attempted Sign-in without credentials.");
        }
    }

    @Override
    public final void setCredentials(Credentials credentials) {
        this.credentials = (TextureCredentials) credentials;
    }

}
