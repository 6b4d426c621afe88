/*
 * Reads an issue from the local database by title id and cover sort date, and falls back to the
 * network when no row exists. A fetched issue gets the caller's title id, is saved through
 * IssueDao, then re-read by its id, so the emitted value comes from the database in both paths,
 * wrapped in Optional.
 */
package com.syvalio.discovery.repository;

import com.syvalio.discovery.api.IssueApi;
import com.syvalio.discovery.db.IssueDao;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.utils.Optional;

import io.reactivex.Observable;

import timber.log.Timber;

public class IssueRepo {

    final IssueDao issueDao = IssueDao.getInstance();
    private final IssueApi issueApi = IssueApi.getInstance();

    // singleton
    private static IssueRepo instance;
    private IssueRepo() {}
    /**
     * Lazily creates the single instance; synchronized keeps concurrent first calls from creating
     * two.
     */
    public static synchronized IssueRepo getInstance() {
        if (instance == null) {
            instance = new IssueRepo();
        }
        return instance;
    }

    public final Observable<Optional<Issue>> getIssueByTkcAndCoverSortDate(Long titleId, String tkc,
                                                                           String coverSortDate) {
        Timber.d("getIssueByTkcAndCoverSortDate");
        Timber.d("getIssueByTkcAndCoverSortDate");

        // The title id fills the first placeholder as its string form, e.g. 42 becomes "42";
        // titleId must be non-null or toString throws.
        return issueDao.getIssue(IssueTable.Columns.title_id + " = ? AND "
                + IssueTable.Columns.cover_sort_date + " = ?", titleId.toString(), coverSortDate)
                .flatMap(issueFromDb -> {
                    if (issueFromDb.value == null) {
                        Timber.d("getIssueByTkcAndCoverSortDate - issue == null");
                        return IssueApi.getIssue(tkc, coverSortDate)
                                .flatMap(issue -> {
                                    // Sets the title id before saving so the stored row carries
                                    // the title that later lookups filter on.
                                    issue.setTitleId(titleId);
                                    Timber.d("saveIssueInDB");
                                    return Observable.defer(() -> issueDao.saveIssue(issue));
                                }).flatMap(resultIssue -> {
                                    Timber.d("getIssueById");
                                    return issueDao.getIssue("issue." + IssueTable.Columns._id + " = ?",
                                            resultIssue.getIssueId());
                                });
                    } else {
                        Timber.d("getIssueByTkcAndCoverSortDate - issue != null");
                        return Observable.just(issueFromDb);
                    }
                });
    }
}
