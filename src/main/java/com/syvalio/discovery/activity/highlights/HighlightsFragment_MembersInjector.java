/*
 * Sets HighlightsFragment's presenter field from a provider, asking the provider for an instance
 * on every injectMembers call. A null fragment causes a NullPointerException. The constructor is
 * private, so create is the only way to build an injector.
 */
package com.syvalio.discovery.activity.highlights;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HighlightsFragment_MembersInjector
    implements MembersInjector<HighlightsFragment> {
  private final Provider<HighlightsPresenter> presenterProvider;

  private HighlightsFragment_MembersInjector(Provider<HighlightsPresenter> presenterProvider) {
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(HighlightsFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<HighlightsFragment> create(
      Provider<HighlightsPresenter> presenterProvider) {
    return new HighlightsFragment_MembersInjector(presenterProvider);
  }
}
