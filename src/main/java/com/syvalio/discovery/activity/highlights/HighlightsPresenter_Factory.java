/*
 * Builds a HighlightsPresenter by asking its provider for a CollectionDao, constructing the
 * presenter, and then running the members injector on it; every get call returns a new presenter.
 * create is the only way to obtain a factory because the constructor is private, and the null
 * asserts run only when assertions are enabled.
 */
package com.syvalio.discovery.activity.highlights;

import com.syvalio.discovery.db.CollectionDao;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class HighlightsPresenter_Factory implements Factory<HighlightsPresenter> {
  private final MembersInjector<HighlightsPresenter> membersInjector;

  private final Provider<CollectionDao> collectionDaoProvider;

  private HighlightsPresenter_Factory(
      MembersInjector<HighlightsPresenter> membersInjector,
      Provider<CollectionDao> collectionDaoProvider) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert collectionDaoProvider != null;
    this.collectionDaoProvider = collectionDaoProvider;
  }

  @Override
  public HighlightsPresenter get() {
    return MembersInjectors.injectMembers(
        membersInjector, new HighlightsPresenter(collectionDaoProvider.get()));
  }

  public static Factory<HighlightsPresenter> create(
      MembersInjector<HighlightsPresenter> membersInjector,
      Provider<CollectionDao> collectionDaoProvider) {
    return new HighlightsPresenter_Factory(membersInjector, collectionDaoProvider);
  }
}
