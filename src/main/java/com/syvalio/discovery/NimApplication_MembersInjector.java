/*
 * Dagger member injector for NimApplication. create wraps a provider, and injectMembers sets the
 * application's authProviderFactory field from that provider, throwing NullPointerException when
 * the target is null.
 */
package com.syvalio.discovery;

import com.syvalio.discovery.activity.authentication.AuthProviderFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class NimApplication_MembersInjector implements MembersInjector<NimApplication> {
  private final Provider<AuthProviderFactory> authProviderFactoryProvider;

  private NimApplication_MembersInjector(Provider<AuthProviderFactory> authProviderFactoryProvider) {  
    assert authProviderFactoryProvider != null;
    this.authProviderFactoryProvider = authProviderFactoryProvider;
  }

  public static MembersInjector<NimApplication> create(Provider<AuthProviderFactory> authProviderFactoryProvider) {  
      return new NimApplication_MembersInjector(authProviderFactoryProvider);
  }

@Override
  public void injectMembers(NimApplication instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection asks the provider again and overwrites whatever the field held.
    instance.authProviderFactory = authProviderFactoryProvider.get();
  }

}
