/*
 * Wraps provideSignInAuthWatcher as a Dagger Factory. Each get returns a new SignInAuthWatcher, or
 * throws if the module gave null. The component registers the single instance from create under
 * "sign_in", the only watcher key that is not backed by EmailAuthWatcher.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.watcher.AuthWatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorModule_ProvideSignInAuthWatcherFactory implements Factory {
    private static final AuthenticatorModule_ProvideSignInAuthWatcherFactory INSTANCE = new AuthenticatorModule_ProvideSignInAuthWatcherFactory();

    @Override
    public final Object get() {
        return (AuthWatcher) Preconditions.checkNotNull(AuthenticatorModule.provideSignInAuthWatcher(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthWatcher> create() {
        return INSTANCE;
    }
}
