/*
 * Bridges provideCreateAccountAuthWatcher to Dagger's Factory interface. The module returns an
 * EmailAuthWatcher, so every get call yields a new one after a null check. The shared instance
 * from create is stored under the "create_account" watcher key.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.watcher.AuthWatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorModule_ProvideCreateAccountAuthWatcherFactory implements Factory {
    private static final AuthenticatorModule_ProvideCreateAccountAuthWatcherFactory INSTANCE = new AuthenticatorModule_ProvideCreateAccountAuthWatcherFactory();

    @Override
    public final Object get() {
        return (AuthWatcher) Preconditions.checkNotNull(AuthenticatorModule.provideCreateAccountAuthWatcher(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthWatcher> create() {
        return INSTANCE;
    }
}
