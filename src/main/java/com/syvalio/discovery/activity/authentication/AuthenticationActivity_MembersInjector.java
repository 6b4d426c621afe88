/*
 * Fills the three injected fields of an AuthenticationActivity from their providers. create builds
 * the injector. Each injectMembers call must get a non-null activity; it asks every provider for a
 * value and assigns it directly to the activity's fields, so those fields can't be private.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.watcher.AuthWatcherFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AuthenticationActivity_MembersInjector
        implements MembersInjector<AuthenticationActivity> {
    private final Provider<AuthProviderFactory> authProviderFactoryProvider;

    private final Provider<AuthWatcherFactory> authWatcherFactoryProvider;

    private final Provider<AuthenticationPresenter> presenterProvider;

    private AuthenticationActivity_MembersInjector(
            Provider<AuthProviderFactory> authProviderFactoryProvider,
            Provider<AuthWatcherFactory> authWatcherFactoryProvider,
            Provider<AuthenticationPresenter> presenterProvider) {
        // These asserts check only when Java assertions are enabled; otherwise a null provider
        // fails later, in injectMembers.
        assert authProviderFactoryProvider != null;
        this.authProviderFactoryProvider = authProviderFactoryProvider;
        assert authWatcherFactoryProvider != null;
        this.authWatcherFactoryProvider = authWatcherFactoryProvider;
        assert presenterProvider != null;
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<AuthenticationActivity> create(
            Provider<AuthProviderFactory> authProviderFactoryProvider,
            Provider<AuthWatcherFactory> authWatcherFactoryProvider,
            Provider<AuthenticationPresenter> presenterProvider) {
        return new AuthenticationActivity_MembersInjector(
                authProviderFactoryProvider, authWatcherFactoryProvider, presenterProvider);
    }

    @Override
    public void injectMembers(AuthenticationActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Each call fetches from the provider again, so whether instances are shared depends on
        // each provider's scope.
        instance.authProviderFactory = authProviderFactoryProvider.get();
        instance.watcherFactory = authWatcherFactoryProvider.get();
        instance.presenter = presenterProvider.get();
    }
}
