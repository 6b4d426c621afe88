package com.syvalio.discovery.activity.search;

import android.database.Cursor;

import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.provider.IssueContract;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Loads the issues from the local database and keeps them cached in memory.
 */
public class MagazinesSearchRepository {

    /**
     * Replaced on every database load, and reused when refresh is not forced.
     */
    private List<Issue> cachedIssues;
    CompositeDisposable disposables = new CompositeDisposable();

    MagazinesSearchRepository() {

    }

    /**
     * Delivers the issues to the given live data.
     *
     * @param liveData receives the issues
     * @param forceRefresh if true, always reloads from the database. Otherwise uses the cache
     * when present.
     */
    public final void refresh(MagazinesSearchLiveData liveData, boolean forceRefresh) {
        if (!forceRefresh && cachedIssues != null) {
            liveData.setValue(cachedIssues);
        } else {
            // loadIssues() is deferred with fromCallable(), so the database query runs on the
            // subscribeOn scheduler.
            disposables.add(Observable
                    .fromCallable(this::loadIssues)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            liveData::setValue,
                            Timber::d));
        }
    }

    private List<Issue> loadIssues() {
        EntitlementDatabase edb = EntitlementDatabase.getInstance();

        // Sorting by title name with NOCASE gives results in case-insensitive alphabetical order.
        Cursor cursor = edb.queryTitleJoin(-1L,
                IssueContract.Issue.fullProjection,
                null,
                null,
                IssueContract.Title.titleName + " COLLATE NOCASE ASC");
        // The cache is replaced before any row is read, so a failed read leaves it partly filled
        // or empty.
        cachedIssues = new ArrayList<>();
        try {
            // With no rows, or a null cursor, building an Issue throws and the exception is only
            // logged. The list then stays empty.
            cursor.moveToFirst();
            do {
                cachedIssues.add(new Issue(cursor));
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cachedIssues;
    }
}
