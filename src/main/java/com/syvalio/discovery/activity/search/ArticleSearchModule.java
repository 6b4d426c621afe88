/*
 * Hands out a new instance of each search repository on every call; the static methods keep no
 * state.
 */
package com.syvalio.discovery.activity.search;

class ArticleSearchModule {

    static MagazinesSearchRepository getMagazinesSearchRepository() {
        return new MagazinesSearchRepository();
    }

    static StoriesSearchRepository getStoriesSearchRepository() {
        return new StoriesSearchRepository();
    }

    static WhiteListTitlesRepository getWhiteListTitleRepository() {
        return new WhiteListTitlesRepository();
    }
}
