/*
 * Dagger Factory for the stories search repository. Each get call invokes the static
 * ArticleSearchModule method, so every call yields a new instance. checkNotNull throws with the
 * given message if that method returns null.
 */
package com.syvalio.discovery.activity.search;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ArticleSearchModule_GetStoriesSearchRepositoryFactory implements Factory<StoriesSearchRepository> {
  private final ArticleSearchModule module;

  private ArticleSearchModule_GetStoriesSearchRepositoryFactory(final ArticleSearchModule module) {
    assert module != null;
    this.module=module;
  }

  public static Factory<StoriesSearchRepository> create(ArticleSearchModule module) {
    return new ArticleSearchModule_GetStoriesSearchRepositoryFactory(module);
  }

  @Override
  public StoriesSearchRepository get() {
    return Preconditions.checkNotNull(ArticleSearchModule.getStoriesSearchRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
