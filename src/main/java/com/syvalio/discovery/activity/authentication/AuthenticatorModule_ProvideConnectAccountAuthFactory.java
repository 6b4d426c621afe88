/*
 * Puts provideConnectAccountAuthProvider behind Dagger's Factory interface. Each get returns a new
 * ConnectAccountAuthProvider, or throws if the module gave null. The single instance from create
 * is registered in the provider map under "ConnectAccount".
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.provider.AuthProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorModule_ProvideConnectAccountAuthFactory implements Factory {
    private static final AuthenticatorModule_ProvideConnectAccountAuthFactory INSTANCE = new AuthenticatorModule_ProvideConnectAccountAuthFactory();

    @Override
    public final Object get() {
        return (AuthProvider) Preconditions.checkNotNull(AuthenticatorModule.provideConnectAccountAuthProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthProvider> create() {
        return INSTANCE;
    }
}
