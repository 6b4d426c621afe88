/*
 * Wires the authentication object graph by assembling Dagger factories in its constructor and
 * serving them through AuthenticatorComponent. The activity, settings and application member
 * injectors each receive the AuthProviderFactory factory. The activity injector also gets the
 * watcher factory and a presenter provider. Two keyed maps are assembled from per-entry factories.
 * No scoping wrapper is applied, so every getAuthProviders or getAuthWatchers call builds new
 * instances, and every inject call obtains fresh factories and, for the activity, a fresh
 * presenter.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimApplication_MembersInjector;
import com.syvalio.discovery.activity.authentication.provider.AuthProvider;
import com.syvalio.discovery.activity.authentication.watcher.AuthWatcher;
import com.syvalio.discovery.activity.settings.Settings;
import com.syvalio.discovery.activity.settings.Settings_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.MapFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.MembersInjectors;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerAuthenticatorComponent implements AuthenticatorComponent {
    private Provider<AuthenticationPresenter> authenticationPresenterProvider;
    private MembersInjector<AuthenticationActivity> authenticationActivityInjector;
    private MembersInjector<Settings> settingsInjector;
    private MembersInjector<NimApplication> nimApplicationInjector;
    /**
     * Holds one factory per provider key. The map below resolves each factory on every get.
     */
    private Provider<Map<String, Provider<AuthProvider>>> authProviderFactoriesProvider;
    private Provider<Map<String, AuthProvider>> authProvidersProvider;
    private Provider<Map<String, Provider<AuthWatcher>>> authWatcherFactoriesProvider;
    private Provider<Map<String, AuthWatcher>> authWatchersProvider;

    @Override
    public final void inject(AuthenticationActivity activity) {
        this.authenticationActivityInjector.injectMembers(activity);
    }

    @Override
    public final void inject(Settings settings) {
        this.settingsInjector.injectMembers(settings);
    }

    @Override
    public final void inject(NimApplication application) {
        this.nimApplicationInjector.injectMembers(application);
    }

    @Override
    public final Map<String, AuthProvider> getAuthProviders() {
        // Each call runs every entry's factory, so two calls return distinct provider objects
        // under the same four keys. A key outside those four yields null from the returned map.
        return this.authProvidersProvider.get();
    }

    @Override
    public final Map<String, AuthWatcher> getAuthWatchers() {
        return this.authWatchersProvider.get();
    }

    private DaggerAuthenticatorComponent(DaggerAuthenticatorComponent.Builder builder) {
        // The builder carries no modules or state. This assert only runs when assertions are
        // enabled.
        assert builder != null;

        // The presenter has no members to inject, so it gets a no-op injector. This provider must
        // be assigned before the activity injector below, which captures it; if the order were
        // reversed, the activity injector would capture null.
        this.authenticationPresenterProvider = AuthenticationPresenter_Factory.create(MembersInjectors.noOp());
        this.authenticationActivityInjector = AuthenticationActivity_MembersInjector.create(AuthenticatorModule_ProvideAuthFactoryFactory.create(), AuthenticatorModule_ProvideAuthWatcherFactoryFactory.create(), this.authenticationPresenterProvider);
        this.settingsInjector = Settings_MembersInjector.create(AuthenticatorModule_ProvideAuthFactoryFactory.create());
        this.nimApplicationInjector = NimApplication_MembersInjector.create(AuthenticatorModule_ProvideAuthFactoryFactory.create());
        // Sized for exactly the four entries added here. The create-account provider is keyed
        // "CreateConnectAccount", and the activity's lookup of "AutoCreateAccount" goes through
        // AuthProviderFactory, not through this map.
        this.authProviderFactoriesProvider = MapProviderFactory.<String, AuthProvider>builder(4).put("texture", AuthenticatorModule_ProvdeTextureAuthFactory.create()).put("AutoCreateAccount", AuthenticatorModule_ProvideAutoCreateAccountAuthFactory.create()).put("ConnectAccount", AuthenticatorModule_ProvideConnectAccountAuthFactory.create()).put("CreateConnectAccount", AuthenticatorModule_ProvideCreateAccountAuthFactory.create()).build();
        this.authProvidersProvider = MapFactory.create(this.authProviderFactoriesProvider);
        // Three of the four keys, "email", "stv" and "create_account", resolve to separate
        // EmailAuthWatcher instances; only "sign_in" gets a SignInAuthWatcher.
        this.authWatcherFactoriesProvider = MapProviderFactory.<String, AuthWatcher>builder(4).put("sign_in", AuthenticatorModule_ProvideSignInAuthWatcherFactory.create()).put("email", AuthenticatorModule_ProvideConnectAccountAuthWatcherFactory.create()).put("stv", AuthenticatorModule_ProvideStvAuthWatcherFactory.create()).put("create_account", AuthenticatorModule_ProvideCreateAccountAuthWatcherFactory.create()).build();
        this.authWatchersProvider = MapFactory.create(this.authWatcherFactoriesProvider);
    }

    /**
     * No module needs supplying, so an empty builder goes straight to the private constructor, and
     * each call yields an independent component.
     */
    public static AuthenticatorComponent create() {
        DaggerAuthenticatorComponent.Builder builder = new DaggerAuthenticatorComponent.Builder();
        return new DaggerAuthenticatorComponent(builder);
    }

    public static final class Builder {
        private Builder() {
        }
    }
}
