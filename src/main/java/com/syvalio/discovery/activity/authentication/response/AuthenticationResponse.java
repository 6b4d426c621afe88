/*
 * Adapts a SignInResponse into the type the providers emit and copies its token and sales channel
 * into a SignInProgress.
 */
package com.syvalio.discovery.activity.authentication.response;

import com.syvalio.discovery.activity.authentication.SignInProgress;
import com.syvalio.discovery.api.response.SignInResponse;

/**
 * Use the fields retrieved from the {@link SignInResponse} to update the authentication state.
 */

public class AuthenticationResponse extends SignInResponse {

    public AuthenticationResponse() {
    }

    /**
     * Serves as AuthenticationResponse::new in each provider's map step.
     */
    public AuthenticationResponse(SignInResponse res) {
        this.result = res.result;
        this.message = res.message;
        this.status = res.status;
        this.version = res.version;
    }

    /**
     * Requires result and result.user to be non-null.
     */
    public final void populateProgress(SignInProgress progress) {
        progress.storeAuthToken = result.storeAuthToken;
        progress.salesChannel = result.user.salesChannel;
    }
}
