/*
 * Adapts provideCreateAccountAuthProvider to Dagger's Factory interface. get returns a new
 * CreateAccountAuthProvider per call and throws on null. The component files this factory under
 * the key "CreateConnectAccount", not under a key matching the method name.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.provider.AuthProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorModule_ProvideCreateAccountAuthFactory implements Factory {
    private static final AuthenticatorModule_ProvideCreateAccountAuthFactory INSTANCE = new AuthenticatorModule_ProvideCreateAccountAuthFactory();

    @Override
    public final Object get() {
        return (AuthProvider) Preconditions.checkNotNull(AuthenticatorModule.provideCreateAccountAuthProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthProvider> create() {
        return INSTANCE;
    }
}
