/*
 * Wraps provideStvAuthWatcher as a Dagger Factory. Each get yields a new EmailAuthWatcher behind a
 * null check. The shared instance from create is registered in the watcher map under the "stv"
 * key.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.watcher.AuthWatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorModule_ProvideStvAuthWatcherFactory implements Factory {
    private static final AuthenticatorModule_ProvideStvAuthWatcherFactory INSTANCE = new AuthenticatorModule_ProvideStvAuthWatcherFactory();

    @Override
    public final Object get() {
        return (AuthWatcher) Preconditions.checkNotNull(AuthenticatorModule.provideStvAuthWatcher(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthWatcher> create() {
        return INSTANCE;
    }
}
