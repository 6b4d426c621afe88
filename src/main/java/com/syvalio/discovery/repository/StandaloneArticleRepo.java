/*
 * Fetches a standalone article or page from the local store and hands each result to
 * MissingArticleBuilder, which receives this repo and the request parameters. The static helpers
 * copy title and issue details onto an article in place and return that same instance, or start
 * its metablock download. Like IssueRepo, it is a lazily created singleton that holds the shared
 * DAO singletons.
 */
package com.syvalio.discovery.repository;

import com.syvalio.discovery.db.StandaloneArticleDao;
import com.syvalio.discovery.db.TitleDao;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.utils.Optional;

import io.reactivex.Observable;

import timber.log.Timber;

public class StandaloneArticleRepo {

    /**
     * These fields are package-visible because MissingArticleBuilder reads them.
     */
    public final StandaloneArticleDao standaloneArticleDao = StandaloneArticleDao.getInstance();
    final TitleDao titleDao = TitleDao.getInstance();
    final IssueRepo issueRepo = IssueRepo.getInstance();

    private static StandaloneArticleRepo instance;

    private StandaloneArticleRepo() {}
    public static synchronized StandaloneArticleRepo getInstance() {
        if (instance == null) {
            instance = new StandaloneArticleRepo();
        }
        return instance;
    }

    /**
     * Emits the stored article, or builds and stores it first when the lookup by riUuid finds
     * none. type 11 reads the row as a standalone page.
     */
    public final Observable<Optional<StandaloneArticle>> getFullObject(int type, String articleIdentifier, String tkc, String coverSortDate) {
        // The DAO query is chosen by type; any value other than 11 reads an article row.
        Observable<Optional<StandaloneArticle>> stored = type == 11 ? standaloneArticleDao.getPage(articleIdentifier)
                : standaloneArticleDao.getArticle(articleIdentifier);
        // The builder gets this repo so it can reach the DAOs and IssueRepo held in the fields
        // above.
        return stored.flatMap(new MissingArticleBuilder(this, type, articleIdentifier, tkc, coverSortDate));
    }

    static final StandaloneArticle applyTitle(StandaloneArticle article, Title title) {
        Timber.d("getArticle - map - getTitleByTkc");
        article.title = title;
        article.titleName = title.getName();
        return article;
    }

    /**
     * Leaves the cover date, format and image base untouched when the Optional is empty; a
     * non-empty value must be an Issue or the cast throws.
     */
    static final StandaloneArticle applyIssue(StandaloneArticle article, Optional optionalIssue) {
        Timber.d("getArticle - map - getIssueByTkcAndCoverSortDate");
        if (optionalIssue.value != null) {
            article.coverDate = ((Issue) optionalIssue.value).getCoverDate();
            article.coverDateFormat = ((Issue) optionalIssue.value).getCoverDateFormat();
            article.imageBaseUrl = ((Issue) optionalIssue.value).getImageResourceBase();
        }
        return article;
    }

    /**
     * Returns the article's own download Observable for the default presentation class, for the
     * caller to chain.
     */
    static final Observable downloadMetablock(StandaloneArticle article) {
        Timber.d("getArticle - flatmap - downloadMetablock");
        return article.downloadMetablock(StandaloneArticle.DEFAULT_PRESENTATION_CLASS);
    }
}
