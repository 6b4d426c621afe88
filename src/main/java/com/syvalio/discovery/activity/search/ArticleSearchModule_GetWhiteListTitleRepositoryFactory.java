/*
 * Dagger Factory for the whitelist titles repository. get delegates to the static
 * ArticleSearchModule method, returning a new repository per call. A null result is rejected by
 * Preconditions.checkNotNull, which throws with the given message.
 */
package com.syvalio.discovery.activity.search;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ArticleSearchModule_GetWhiteListTitleRepositoryFactory implements Factory<WhiteListTitlesRepository> {
  private final ArticleSearchModule module;

  private ArticleSearchModule_GetWhiteListTitleRepositoryFactory(final ArticleSearchModule module) {
    assert module != null;
    this.module=module;
  }

  public static Factory<WhiteListTitlesRepository> create(ArticleSearchModule module) {
    return new ArticleSearchModule_GetWhiteListTitleRepositoryFactory(module);
  }

  @Override
  public WhiteListTitlesRepository get() {
    return Preconditions.checkNotNull(ArticleSearchModule.getWhiteListTitleRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
