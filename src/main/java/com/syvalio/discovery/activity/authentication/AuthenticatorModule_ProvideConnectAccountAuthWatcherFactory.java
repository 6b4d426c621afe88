/*
 * Bridges provideConnectAccountAuthWatcher to Dagger's Factory interface. That module method
 * returns an EmailAuthWatcher, so each get yields a new EmailAuthWatcher after a null check. The
 * component registers the shared instance from create under the "email" watcher key.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.watcher.AuthWatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorModule_ProvideConnectAccountAuthWatcherFactory implements Factory {
    private static final AuthenticatorModule_ProvideConnectAccountAuthWatcherFactory INSTANCE = new AuthenticatorModule_ProvideConnectAccountAuthWatcherFactory();

    @Override
    public final Object get() {
        return (AuthWatcher) Preconditions.checkNotNull(AuthenticatorModule.provideConnectAccountAuthWatcher(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthWatcher> create() {
        return INSTANCE;
    }
}
