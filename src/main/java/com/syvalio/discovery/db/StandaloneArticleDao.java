/*
 * Reads and saves standalone articles through the shared BriteDatabase, behind one lazily created
 * instance. getArticle and getPage run the same single-row query keyed by saRiUuid. That query
 * joins content status, title and the title's issue with the same cover sort date, and the two
 * methods decode the row as a StandaloneArticle or a StandalonePage. The static helpers that build
 * the join, the column list and the watched table list are public, so other queries can reuse
 * them. saveArticle writes at call time inside a transaction, updating by riUuid and inserting
 * when no row matched, then emits the article.
 */
package com.syvalio.discovery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.StandaloneArticleTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.StandalonePage;
import com.syvalio.discovery.utils.Optional;
import com.syvalio.discovery.utils.StringUtil;
import com.squareup.sqlbrite2.BriteDatabase;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.Collections;
import java.util.List;

public class StandaloneArticleDao {
    private static StandaloneArticleDao sStandaloneArticleDao;
    private final BriteDatabase database;
    /**
     * Log tag built from this class.
     */
    public static final String TAG = StringUtil.buildLogTag(StandaloneArticleDao.class);

    private StandaloneArticleDao() {
        EntitlementDatabase db = EntitlementDatabase.getInstance();
        database = db.briteDatabase;
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized StandaloneArticleDao getInstance() {
        if (sStandaloneArticleDao == null) {
            sStandaloneArticleDao = new StandaloneArticleDao();
        }
        return sStandaloneArticleDao;
    }

    public final Observable<Optional<StandaloneArticle>> getArticle(String articleRIUUID) {
        // Only standalone_article is watched, so sqlbrite re-runs the query on writes to that
        // table alone, not on changes to content_status, title or issue.
        List<String> tables = getTableNames();
        String sql = "SELECT " + selectColumns() + " FROM standalone_article"
                + buildJoinClause() + " WHERE " + StandaloneArticleTable.Columns.saRiUuid + " = ?"
                + " LIMIT 1";
        return database.createQuery(tables, sql, articleRIUUID)
                .map(query -> {
                    Cursor cursor = query.run();
                    try {
                        // No row for that id gives an Optional holding null; the cursor is closed
                        // either way.
                        return new Optional<>((cursor != null && cursor.moveToNext() ? new StandaloneArticle(cursor) : null));
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                });
    }

    public final Observable<Optional<StandaloneArticle>> getPage(String articleRIUUID) {
        List<String> tables = getTableNames();
        String sql = "SELECT " + selectColumns() + " FROM standalone_article"
                + buildJoinClause() + " WHERE " + StandaloneArticleTable.Columns.saRiUuid + " = ?"
                + " LIMIT 1";
        // Same SQL and watched table as getArticle; only the type built from the row differs.
        return database.createQuery(tables, sql, articleRIUUID)
                .map(query -> {
                    Cursor cursor = query.run();
                    try {
                        // Builds a raw Optional holding a StandalonePage, or null when no row
                        // matches.
                        return new Optional(cursor != null && cursor.moveToNext() ? new StandalonePage(cursor) : null);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                });
    }

    public static String buildJoinClause() {
        // The ON clauses use bare column names, which only resolves while each name is unique
        // across the joined tables. All three are LEFT JOINs, so an article with no status, title
        // or matching issue still returns one row, with nulls in those columns.
        return " LEFT JOIN content_status" +
                "   ON " + ContentStatusTable.Columns.container_id.name() + " = " + StandaloneArticleTable.Columns.saRiUuid.name() +
                " LEFT JOIN title" +
                "   ON " + TitleTable.Columns.title_keycode.name() + " = " + StandaloneArticleTable.Columns.saTkc.name() +
                " LEFT JOIN issue" +
                "   ON " + IssueTable.Columns.title_id.name() + " = title." + TitleTable.Columns._id.name() +
                " AND " + IssueTable.Columns.cover_sort_date.name() + "=" + StandaloneArticleTable.Columns.saCoverSortDate.name();
    }

    public static String selectColumns() {
        // title._id and issue._id are both selected under separate aliases, title___id and
        // issue__id, so each can be read from the cursor alongside the wildcard columns.
        return "standalone_article.*" +
                ",content_status.*" +
                ",title.*" +
                ",title." + TitleTable.Columns._id + " AS title___id" +
                ",issue." + IssueTable.Columns._id + " AS issue__id";
    }

    public static List<String> getTableNames() {
        // Returns a one-element immutable list, the table set that getArticle and getPage watch.
        return Collections.singletonList("standalone_article");
    }

    public final ObservableSource saveArticle(final StandaloneArticle article) {
        Log.d(TAG, "saveArticle - in defer");
        BriteDatabase.Transaction transaction = database.newTransaction();
        try {
            final ContentValues values = article.getContentValues();
            final String updateWhere = StandaloneArticleTable.Columns.saRiUuid.name() + " = ?";
            // The key comes from the article's riUuid field, not from the ContentValues being
            // written.
            final String keyVal = article.riUuid;
            // Returns 0 when no row has this riUuid, and the insert below then adds the article.
            long updateCount = database.update("standalone_article", values,
                    SQLiteDatabase.CONFLICT_IGNORE, updateWhere, keyVal);
            Log.d(TAG, "saveArticle - update");
            if (updateCount == 0) {
                database.insert("standalone_article", values,
                        SQLiteDatabase.CONFLICT_NONE);
                Log.d(TAG, "saveArticle - insert");
            }
            // Without this mark, end() rolls back both the update and the insert.
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        Log.d(TAG, "saveArticle - just");
        return Observable.just(article);
    }
}
