/*
 * Exposes provideAutoCreateAccountAuthProvider through Dagger's Factory interface. Every get
 * builds a new AutoCreateAccountAuthProvider behind a null check that throws on null. The
 * component stores the shared instance from create under the "AutoCreateAccount" provider-map key.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.provider.AuthProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorModule_ProvideAutoCreateAccountAuthFactory implements Factory {
    private static final AuthenticatorModule_ProvideAutoCreateAccountAuthFactory INSTANCE = new AuthenticatorModule_ProvideAutoCreateAccountAuthFactory();

    @Override
    public final Object get() {
        return (AuthProvider) Preconditions.checkNotNull(AuthenticatorModule.provideAutoCreateAccountAuthProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthProvider> create() {
        return INSTANCE;
    }
}
