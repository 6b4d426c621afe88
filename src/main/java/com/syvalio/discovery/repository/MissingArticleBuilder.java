/*
 * Acts as an RxJava mapping function over an Optional lookup result, and returns an Observable in
 * both branches. For a missing article it creates a StandaloneArticle or StandalonePage from the
 * constructor values. It then chains a title query by keycode, an issue lookup by title id,
 * keycode and cover sort date, a metablock download and a final reload from standaloneArticleDao.
 * The repo supplies the DAOs and the issue repository for every step. Each step works on the same
 * captured article, so the steps must run in this order.
 */
package com.syvalio.discovery.repository;

import android.text.TextUtils;
import android.util.Log;

import com.syvalio.discovery.db.TitleDao;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.StandalonePage;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.utils.Optional;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import timber.log.Timber;

/**
 * Given the stored lookup result, passes a found article through. Otherwise it builds a new
 * article, attaches its title and issue, downloads its metablock and then reloads it by riUuid.
 */
public final class MissingArticleBuilder implements Function {
    /**
     * Holds the DAOs and the issue repository that the chain reads; this class never reassigns
     * them.
     */
    private final StandaloneArticleRepo repo;
    /**
     * Selects the article class: any value other than 11 yields a plain StandaloneArticle.
     */
    private final int type;
    private final String articleIdentifier;
    private final String tkc;
    private final String coverSortDate;

    /**
     * Stores the lookup parameters; tkc and coverSortDate are used both for the new article and
     * for the title and issue queries.
     */
    public MissingArticleBuilder(StandaloneArticleRepo repo, int type, String articleIdentifier, String tkc, String coverSortDate) {
        this.repo = repo;
        this.type = type;
        this.articleIdentifier = articleIdentifier;
        this.tkc = tkc;
        this.coverSortDate = coverSortDate;
    }

    @Override
    public final Object apply(Object obj) {
        // The cast throws ClassCastException if the upstream emits anything but an Optional.
        Optional optional = (Optional) obj;
        // Only an empty Optional triggers the build chain.
        if (optional.value == null) {
            // type 11 is a standalone page
            StandaloneArticle article = (type == 11 ? new StandalonePage(articleIdentifier, tkc, coverSortDate) :
                    new StandaloneArticle(articleIdentifier, tkc, coverSortDate));
            // set ContentStatus
            article.setContentStatus(new ContentStatus(articleIdentifier));

            // The title query is built here rather than through a TitleDao method; it runs on the
            // DAO's database with tkc as the only bound argument.
            TitleDao titleDao = repo.titleDao;
            Log.d("TitleDao", "getTitleByTkc tkc=" + tkc);
            // LIMIT 1 takes a single row when several titles share the keycode.
            String query = "SELECT " + TextUtils.join(",", IssueContract.Title.projectionWithId) + " FROM title WHERE "
                    + TitleTable.Columns.title_keycode + " = ?  LIMIT 1";
            // Every step mutates the same article instance, and later steps read that instance
            // instead of the value passed down.
            return titleDao.database.createQuery("", query, new String[]{tkc})
                    .map(TitleDao::readTitle)
                    .map(titleObject -> StandaloneArticleRepo.applyTitle(article, (Title) titleObject))
                    .flatMap(intermediateArticle -> {
                        Timber.d("getArticle - flatmap - getIssueByTkcAndCoverSortDate");

                        // Runs after applyTitle, so the article already carries the title id used
                        // for the issue query.
                        return repo.issueRepo.getIssueByTkcAndCoverSortDate(
                                Long.valueOf(((StandaloneArticle) intermediateArticle).getTitleId()), tkc, coverSortDate);
                    })
                    .map(optionalIssue -> StandaloneArticleRepo.applyIssue(article, (Optional) optionalIssue))
                    .flatMap(StandaloneArticleRepo::downloadMetablock)
                    .flatMap(ignored -> {
                        Timber.d("getArticle - flatmap - getArticleByRiUuid");
                        // The emitted value is the article reloaded by riUuid, not the instance
                        // built above. The metablock result is discarded.
                        return repo.standaloneArticleDao.getArticle(article.riUuid);
                    });
        }
        // Reached only when the lookup found a value, so none of the queries or downloads above
        // run.
        Timber.d("getFullStandaloneArticle - article != null");
        // An existing article is emitted unchanged, still wrapped in its Optional.
        return Observable.just(optional);
    }
}
