/*
 * Wires ArticleSearchModule into three memoized repository providers and a members injector that
 * fills ArticleSearchViewModel. create() builds a default module and the component; inject() then
 * forwards to the injector. Each create() call yields new providers, so repositories are shared
 * only among view models injected by the same component.
 */
package com.syvalio.discovery.activity.search;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class DaggerArticleSearchComponent implements ArticleSearchComponent {

    private static final boolean $assertionsOff = true;
    private MembersInjector<ArticleSearchViewModel> membersInjector;
    private Provider<MagazinesSearchRepository> magazinesRepositoryProvider;
    private Provider<StoriesSearchRepository> storiesRepositoryProvider;
    private Provider<WhiteListTitlesRepository> whiteListTitlesRepositoryProvider;

    private DaggerArticleSearchComponent(DaggerArticleSearchComponent.Builder builder) {
        if (!$assertionsOff && builder == null) {
            throw new AssertionError();
        } else {
            // DoubleCheck.provider caches the first value, so each repository is built once per
            // component and reused on later inject calls.
            this.magazinesRepositoryProvider = DoubleCheck.provider(
                    ArticleSearchModule_GetMagazinesSearchRepositoryFactory.create(
                            builder.articleSearchModule));
            this.storiesRepositoryProvider = DoubleCheck.provider(
                    ArticleSearchModule_GetStoriesSearchRepositoryFactory.create(
                            builder.articleSearchModule));
            this.whiteListTitlesRepositoryProvider = DoubleCheck.provider(
                    ArticleSearchModule_GetWhiteListTitleRepositoryFactory.create(
                            builder.articleSearchModule));
            // Must come after the three providers are assigned, since the injector captures them
            // at creation.
            this.membersInjector = ArticleSearchViewModel_MembersInjector.create(
                    this.magazinesRepositoryProvider, this.storiesRepositoryProvider,
                    this.whiteListTitlesRepositoryProvider);
        }
    }

    /**
     * Extra byte parameter only gives create() a separate constructor to call; it delegates
     * unchanged.
     */
    private DaggerArticleSearchComponent(
            com.syvalio.discovery.activity.search.DaggerArticleSearchComponent.Builder builder,
            byte unused) {
        this(builder);
    }

    @Override
    public void inject(ArticleSearchViewModel viewModel) {
        this.membersInjector.injectMembers(viewModel);
    }

    public static ArticleSearchComponent create() {
        // The builder is always fresh here, so the null check below always installs a new default
        // ArticleSearchModule.
        DaggerArticleSearchComponent.Builder builder = new DaggerArticleSearchComponent.Builder((byte) 0);
        if (builder.articleSearchModule == null) {
            builder.articleSearchModule = new ArticleSearchModule();
        }
        return new DaggerArticleSearchComponent(builder, (byte) 0);
    }

    /**
     * Holds the module the component reads from; no setter is offered, so callers cannot supply
     * their own.
     */
    public static final class Builder {

        ArticleSearchModule articleSearchModule;

        private Builder() {
        }

        Builder(byte unused) {
            this();
        }
    }
}
