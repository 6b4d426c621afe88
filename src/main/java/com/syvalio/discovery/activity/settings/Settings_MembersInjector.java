/*
 * Gives Settings its AuthProviderFactory. Each call to injectMembers pulls a fresh value from the
 * wrapped Provider and assigns it to the field.
 */
package com.syvalio.discovery.activity.settings;

import com.syvalio.discovery.activity.authentication.AuthProviderFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Settings_MembersInjector implements MembersInjector<Settings> {
  private final Provider<AuthProviderFactory> authProviderFactoryProvider;

  private Settings_MembersInjector(Provider<AuthProviderFactory> authProviderFactoryProvider) {  
    // The provider is checked only by an assert, which does nothing when assertions are disabled.
    assert authProviderFactoryProvider != null;
    this.authProviderFactoryProvider = authProviderFactoryProvider;
  }

  public static MembersInjector<Settings> create(Provider<AuthProviderFactory> authProviderFactoryProvider) {  
      return new Settings_MembersInjector(authProviderFactoryProvider);
  }

  @Override
  public void injectMembers(Settings instance) {
    // A null target fails right away, before the provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // provider.get() runs on every injection, so any scoping comes from the provider, not from
    // this class.
    instance.authProviderFactory = authProviderFactoryProvider.get();
  }
}
