package com.syvalio.discovery.activity.authentication.provider;

import com.syvalio.discovery.activity.authentication.credentials.Credentials;
import com.syvalio.discovery.api.response.ApiResponse;

import io.reactivex.Observable;

/**
 * Setting Credentials just sets the state of the auth provider. The credentials have to be set
 * before calling authenticate.
 */
public interface AuthProvider {

    /**
     * Each implementation casts to its own Credentials type, so passing the wrong type throws
     * ClassCastException.
     */
    void setCredentials(Credentials credentials);
    Observable<ApiResponse> authenticate();
}
