/*
 * Reads and writes issue rows through the shared BriteDatabase taken from EntitlementDatabase,
 * behind one lazily created instance. getIssue builds a single SQL string that joins each issue to
 * its title and, where present, to its download command and content status rows, and maps every
 * query emission to an Optional holding at most one Issue. saveIssue does its write at call time,
 * inside a transaction: it updates the row by _id and inserts when no row matched, then wraps the
 * same Issue in an Observable.
 */
package com.syvalio.discovery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.utils.Optional;
import com.squareup.sqlbrite2.BriteDatabase;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import timber.log.Timber;

public class IssueDao {
    /**
     * Set once by getInstance and reused for every later call.
     */
    private static IssueDao sIssueDao;
    private final BriteDatabase briteDatabase;

    private IssueDao() {
        EntitlementDatabase db = EntitlementDatabase.getInstance();
        briteDatabase = db.briteDatabase;
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance.
     */
    public static synchronized IssueDao getInstance() {
        if (sIssueDao == null) {
            sIssueDao = new IssueDao();
        }
        return sIssueDao;
    }

    /**
     * Returns an observable for the first Issue that matches the selection.
     *
     * @param selection SQL selection clause
     */
    public final Observable<Optional<Issue>> getIssue(String selection, String... selectionArgs) {
        Timber.d("getIssue");
        // Cloned so that renaming the _id entry below leaves the shared fullProjection array
        // untouched.
        String[] columns = IssueContract.Issue.fullProjection.clone();
        for (int i = 0; i < columns.length; i++) {
            // The joined tables also carry _id, so a bare _id would be ambiguous; it is qualified
            // to the issue table and aliased back to _id so the Issue constructor still finds it.
            // Only the first match is replaced.
            if (("_id").equals(columns[i])) {
                columns[i] = "issue._id as _id";
                break;
            }
        }
        // The selection is spliced into WHERE as is, and its ? placeholders are filled from
        // selectionArgs. The inner join drops issues whose title_id matches no title. The LEFT
        // JOINs keep issues that have no download command or status row. LIMIT 1 keeps just the
        // first match.
        String sql = "SELECT " + TextUtils.join(",", columns) + " FROM issue JOIN title   ON issue."
                + IssueTable.Columns.title_id + "=title." + TitleTable.Columns._id
                + " LEFT JOIN download_command   ON issue." + IssueTable.Columns._id + "=download_command."
                + DownloadCommandTable.Columns.dc_container_id + " LEFT JOIN content_status   ON issue."
                + IssueTable.Columns._id + "=content_status." + ContentStatusTable.Columns.container_id
                + " WHERE " + selection + " LIMIT 1";
        return briteDatabase.createQuery("", sql, selectionArgs)
                .map(query -> {
                    // The cursor is closed in finally even if the Issue constructor throws; a
                    // query with no rows gives an Optional holding null.
                    Cursor cursor = query.run();
                    try {
                        return new Optional<>(cursor != null && cursor.moveToNext() ? new Issue(cursor) : null);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                });
    }

    /**
     * Updates the stored Issue, inserting it when no row was updated, and emits the Issue.
     */
    public final ObservableSource<Issue> saveIssue(final Issue issue) {
        Timber.d("saveIssueInDB - in defer");
        // The update and the fallback insert share one transaction, so a reader never sees a
        // half-done save.
        BriteDatabase.Transaction transaction = briteDatabase.newTransaction();
        try {
            final ContentValues values = issue.createContentValues();
            final String updateWhere = IssueTable.Columns._id.name() + " = ?";
            final String keyVal = values.getAsString(IssueTable.Columns._id.name());
            // Returns 0 when no row has this _id. For example, saving an issue whose _id is 42
            // into a table without 42 updates nothing, and the insert below adds it.
            long updateCount = briteDatabase.update("issue", values, SQLiteDatabase.CONFLICT_IGNORE,
                    updateWhere, keyVal);
            Timber.d("saveIssueInDB - update");
            if (updateCount == 0) {
                briteDatabase.insert("issue", values,
                        SQLiteDatabase.CONFLICT_NONE);
                Timber.d("saveIssueInDB - insert");
            }
            // Without this mark, end() rolls the transaction back.
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        Timber.d("saveIssueInDB - just");
        // Emits the Issue object that was passed in, not a copy read back from the table.
        return Observable.just(issue);
    }

}
