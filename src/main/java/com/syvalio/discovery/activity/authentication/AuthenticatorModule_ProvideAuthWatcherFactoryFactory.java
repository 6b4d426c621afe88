/*
 * Wraps provideAuthWatcherFactory as a Dagger Factory whose get returns a fresh AuthWatcherFactory
 * on every call, throwing if the module method returns null. create always returns the same
 * stateless instance. The component passes that instance only to the AuthenticationActivity
 * injector.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.watcher.AuthWatcherFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthenticatorModule_ProvideAuthWatcherFactoryFactory implements Factory {
    private static final AuthenticatorModule_ProvideAuthWatcherFactoryFactory INSTANCE = new AuthenticatorModule_ProvideAuthWatcherFactoryFactory();

    @Override
    public final Object get() {
        return (AuthWatcherFactory) Preconditions.checkNotNull(AuthenticatorModule.provideAuthWatcherFactory(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AuthWatcherFactory> create() {
        return INSTANCE;
    }
}
