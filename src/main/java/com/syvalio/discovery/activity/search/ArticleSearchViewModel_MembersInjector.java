/*
 * Fills the three repository fields of an ArticleSearchViewModel from the providers it was built
 * with. DaggerArticleSearchComponent creates it once with its memoizing providers and calls
 * injectMembers from its inject method, so the values handed out depend on those providers.
 */
package com.syvalio.discovery.activity.search;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ArticleSearchViewModel_MembersInjector implements MembersInjector<ArticleSearchViewModel> {

    /**
     * Always true, so none of the constructor null checks throw; a null provider is stored as is
     * and fails on the first injectMembers call.
     */
    private static final boolean $assertionsOff = true;
    private final Provider<MagazinesSearchRepository> magazinesRepositoryProvider;
    private final Provider<StoriesSearchRepository> storiesRepositoryProvider;
    private final Provider<WhiteListTitlesRepository> whiteListTitlesRepositoryProvider;

    @Override
    public void injectMembers(ArticleSearchViewModel instance) {
        // Field assignment would fail anyway on null, so it is rejected up front with a clear
        // message.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Each field gets a fresh get() from its provider; whether that returns a new object
            // or a shared one is decided by the provider.
            instance.magazinesRepository = (MagazinesSearchRepository) this.magazinesRepositoryProvider.get();
            instance.storiesRepository = (StoriesSearchRepository) this.storiesRepositoryProvider.get();
            instance.whiteListTitlesRepository = (WhiteListTitlesRepository) this.whiteListTitlesRepositoryProvider.get();
        }
    }

    /**
     * Stores the providers in order; the nested branches only matter when the assertion flag is
     * off.
     */
    private ArticleSearchViewModel_MembersInjector(
            Provider<MagazinesSearchRepository> magazinesRepositoryProvider,
            Provider<StoriesSearchRepository> storiesRepositoryProvider,
            Provider<WhiteListTitlesRepository> whiteListTitlesRepositoryProvider) {
        if (!$assertionsOff && magazinesRepositoryProvider == null) {
            throw new AssertionError();
        } else {
            this.magazinesRepositoryProvider = magazinesRepositoryProvider;
            if (!$assertionsOff && storiesRepositoryProvider == null) {
                throw new AssertionError();
            } else {
                this.storiesRepositoryProvider = storiesRepositoryProvider;
                if (!$assertionsOff && whiteListTitlesRepositoryProvider == null) {
                    throw new AssertionError();
                } else {
                    this.whiteListTitlesRepositoryProvider = whiteListTitlesRepositoryProvider;
                }
            }
        }
    }

    /**
     * Only way to build this injector, since the constructor is private.
     */
    public static MembersInjector<ArticleSearchViewModel> create(
            Provider<MagazinesSearchRepository> magazinesRepositoryProvider,
            Provider<StoriesSearchRepository> storiesRepositoryProvider,
            Provider<WhiteListTitlesRepository> whiteListTitlesRepositoryProvider) {
        return new ArticleSearchViewModel_MembersInjector(magazinesRepositoryProvider,
                storiesRepositoryProvider, whiteListTitlesRepositoryProvider);
    }
}
