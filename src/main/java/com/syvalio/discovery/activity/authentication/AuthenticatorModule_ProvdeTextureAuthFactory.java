/*
 * Adapts provideTextureAuthProvider to Dagger's Factory interface. Each get call builds a new
 * provider and throws if the module returns null. create hands out one shared, stateless instance,
 * which the component registers under the "texture" key.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.provider.AuthProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorModule_ProvdeTextureAuthFactory implements Factory {
    private static final AuthenticatorModule_ProvdeTextureAuthFactory INSTANCE = new AuthenticatorModule_ProvdeTextureAuthFactory();

    @Override
    public final Object get() {
        return (AuthProvider) Preconditions.checkNotNull(AuthenticatorModule.provideTextureAuthProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthProvider> create() {
        return INSTANCE;
    }
}
