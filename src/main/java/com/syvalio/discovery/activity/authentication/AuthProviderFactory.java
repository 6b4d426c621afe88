/*
 * Looks up sign-in providers by name in a map supplied by a Dagger component built in the
 * constructor; an unknown name throws IllegalArgumentException instead of returning null.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.provider.AuthProvider;

import java.util.Map;

public class AuthProviderFactory {
    /**
     * Package-visible so that AuthenticationPresenter.collectExternalProviders can scan every
     * provider.
     */
    final Map<String, AuthProvider> providers;

    public AuthProviderFactory() {
        AuthenticatorComponent component = DaggerAuthenticatorComponent.create();
        this.providers = component.getAuthProviders();
    }

    public final AuthProvider getProvider(String name) {
        AuthProvider authProvider = this.providers.get(name);
        if (authProvider == null) {
            throw new IllegalArgumentException("No such provider: " + name);
        } else {
            return authProvider;
        }
    }
}
