/*
 * Dagger Factory for the magazines search repository. create stores the module, and each get calls
 * the static ArticleSearchModule method, returning a new repository. Preconditions.checkNotNull
 * throws with the given message if that method returns null.
 */
package com.syvalio.discovery.activity.search;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ArticleSearchModule_GetMagazinesSearchRepositoryFactory implements Factory<MagazinesSearchRepository> {
  private final ArticleSearchModule module;

  private ArticleSearchModule_GetMagazinesSearchRepositoryFactory(final ArticleSearchModule module) {
    assert module != null;
    this.module=module;
  }

  public static Factory<MagazinesSearchRepository> create(ArticleSearchModule module) {
    return new ArticleSearchModule_GetMagazinesSearchRepositoryFactory(module);
  }

  @Override
  public MagazinesSearchRepository get() {
    return Preconditions.checkNotNull(ArticleSearchModule.getMagazinesSearchRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
