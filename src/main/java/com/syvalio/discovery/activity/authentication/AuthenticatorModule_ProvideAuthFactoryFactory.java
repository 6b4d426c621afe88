/*
 * Wraps provideAuthProviderFactory as a Dagger Factory. Each get call yields a new
 * AuthProviderFactory after a null check. create returns the single shared instance that the
 * component passes to its three member injectors.
 */
package com.syvalio.discovery.activity.authentication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorModule_ProvideAuthFactoryFactory implements Factory {
    private static final AuthenticatorModule_ProvideAuthFactoryFactory INSTANCE = new AuthenticatorModule_ProvideAuthFactoryFactory();

    @Override
    public final Object get() {
        return (AuthProviderFactory) Preconditions.checkNotNull(AuthenticatorModule.provideAuthProviderFactory(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthProviderFactory> create() {
        return INSTANCE;
    }
}
