/*
 * Exposes the entitlement database's issue, title, category, archive_state and download_command
 * tables through a ContentProvider. Each query, insert, delete and update call is routed by the
 * match code that the static UriMatcher assigns to the URI, and unmatched URIs raise a
 * RuntimeException. All work goes through the EntitlementDatabase singleton, either through its
 * helper methods or directly on its database field. Path segments supply row or container ids that
 * are bound or appended to the caller's selection. Most successful writes call notifyChange on
 * related URIs so that cursors registered with setNotificationUri reload, and bulkInsert wraps the
 * framework's per-row insert calls in one transaction on the same database.
 */
package com.syvalio.discovery.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.utils.StringUtil;

import java.util.List;

import timber.log.Timber;

import static android.provider.BaseColumns._ID;
import static com.syvalio.discovery.provider.IssueContract.authority;
import static com.syvalio.discovery.provider.IssueContract.favoriteTitlesUri;
import static com.syvalio.discovery.provider.IssueContract.issueUri;
import static com.syvalio.discovery.provider.IssueContract.issuesUri;
import static com.syvalio.discovery.provider.IssueContract.titleCategoryUriForId;
import static com.syvalio.discovery.provider.IssueContract.titleUri;
import static com.syvalio.discovery.provider.IssueContract.titlesUri;

public class NIMProvider extends ContentProvider {
    private static final String TAG = StringUtil.buildLogTag(NIMProvider.class);

    /**
     * Match codes returned by URI_MATCHER and used as switch labels in every CRUD method. Code 32
     * also equals ARCHIVE_STATE_ID + 1, which is the label query uses for it.
     */
    static final int ISSUES = 1;
    static final int ISSUE = 2;
    static final int ISSUES_BY_TITLE_CLAUSE = 3;
    static final int ISSUES_BY_CATEGORY_CLAUSE = 4;
    static final int ISSUES_ARCHIVE_COUNT_BY_ID = 32;


    static final int TITLES = 10;
    static final int TITLE = 11;
    static final int FAVORITE_TITLES = 12;
    static final int TITLES_BY_CATEGORY_CLAUSE = 13;

    static final int CATEGORIES = 20;
    static final int CATEGORY_TITLES = 21;

    static final int ARCHIVE_STATE = 30;
    static final int ARCHIVE_STATE_ID = 31;
    static final int ARCHIVE_STATE_TO_IDS = 33;

    static final int DOWNLOAD_COMMAND = 34;
    static final int DOWNLOAD_COMMAND_ID = 35;

    /**
     * Only query and insert give the 'nothing' code its own branch. In delete and update it falls
     * to the default branches, which treat the last segment, 'nothing', as a table name.
     */
    public static final int NOTHING = 100;
    /**
     * Unregistered URIs match as NO_MATCH (-1), and each CRUD method turns a negative code into a
     * RuntimeException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // @formatter:off
        URI_MATCHER.addURI(authority, "issues", ISSUES);
        // '#' matches only digits, so ids taken from this and the other '#' patterns are numeric
        // strings.
        URI_MATCHER.addURI(authority, "issues/#", ISSUE);
        URI_MATCHER.addURI(authority, "issues/#/archive_count", ISSUES_ARCHIVE_COUNT_BY_ID);
        URI_MATCHER.addURI(authority, "issues/title/#", ISSUES_BY_TITLE_CLAUSE);
        URI_MATCHER.addURI(authority, "issues/category/#", ISSUES_BY_CATEGORY_CLAUSE);
        URI_MATCHER.addURI(authority, "titles", TITLES);
        URI_MATCHER.addURI(authority, "titles/#", TITLE);
        // 'favorites' is not numeric, so it cannot match 'titles/#' above and always reaches
        // FAVORITE_TITLES.
        URI_MATCHER.addURI(authority, "titles/favorites", FAVORITE_TITLES);
        URI_MATCHER.addURI(authority, "titles/category/#", TITLES_BY_CATEGORY_CLAUSE);
        URI_MATCHER.addURI(authority, "categories", CATEGORIES);
        URI_MATCHER.addURI(authority, "category_titles", CATEGORY_TITLES);
        URI_MATCHER.addURI(authority, "archives", ARCHIVE_STATE);
        // '*' matches any single segment, so archive container ids are not limited to digits. The
        // one-segment and two-segment forms are separate codes.
        URI_MATCHER.addURI(authority, "archives/*", ARCHIVE_STATE_ID);
        URI_MATCHER.addURI(authority, "archives/*/*", ARCHIVE_STATE_TO_IDS);
        URI_MATCHER.addURI(authority, "download_command", DOWNLOAD_COMMAND);
        // '*' also admits non-numeric ids here, but query parses this segment with Long.parseLong,
        // so text there throws NumberFormatException.
        URI_MATCHER.addURI(authority, "download_command/*", DOWNLOAD_COMMAND_ID);

        // Query and insert on this URI do nothing
        URI_MATCHER.addURI(authority, "nothing", NOTHING);
        // @formatter:on
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Marks the call as slow so a StrictMode thread policy that detects custom slow calls can
        // report it.
        StrictMode.noteSlowCall(TAG);
        int type = URI_MATCHER.match(uri);
        if (type < 0)
            throw new RuntimeException("Unrecognized URI: " + uri);
        Cursor cursor;
        EntitlementDatabase eD = EntitlementDatabase.getInstance();
        switch (type) {
            case NOTHING:
                return null;

            case ISSUE:
                // The id comes from the path and is bound as the only argument, so any caller
                // selection and selectionArgs are ignored. The column is qualified with the issue
                // table name.
                cursor = eD.queryIssues(projection, "issue." + _ID + "=?", new String[]{uri.getLastPathSegment()}, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;

            case ISSUES:
                cursor = eD.queryIssues(projection, selection, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;

            case ISSUES_BY_CATEGORY_CLAUSE:
                // '#' guarantees digits, but a digit string too large for a long still throws
                // NumberFormatException.
                final long cid = Long.valueOf(uri.getLastPathSegment());
                // The category filter is ANDed onto any caller selection. For example,
                // issues/category/7 with selection "read=1" gives "read=1 AND category_id=7", and
                // with no selection gives just "category_id=7".
                String selectionsCat = !TextUtils.isEmpty(selection) ? selection + " AND category_id=" + cid : "category_id=" + cid;
                cursor = EntitlementDatabase.getInstance().queryIssuesByCategory(cid, projection, selectionsCat, selectionArgs, sortOrder);
                // Registered on titlesUri rather than the request URI, so this cursor reloads when
                // titles are notified.
                cursor.setNotificationUri(getContext().getContentResolver(), titlesUri);
                return cursor;

            case ISSUES_BY_TITLE_CLAUSE:
                final long titleId = Long.parseLong(uri.getLastPathSegment());
                // When a caller selection is present, the title filter and the exclusion of the
                // advanced-article-container issue type are both ANDed to it. Otherwise only the
                // title-id equality is used.
                String selections = !TextUtils.isEmpty(selection)
                        ? selection + " AND " + IssueTable.Columns.title_id + "=" + titleId + " AND issue." + IssueTable.Columns.type + "!='" + StandaloneArticle.PubType.ADVANCED_ARTICLE_CONTAINER.issueString + "'"
                        : IssueTable.Columns.title_id + "=" + titleId;
                cursor = eD.queryIssues(projection, selections, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), issuesUri);
                return cursor;

            case TITLE:
                // Reads the title table directly through queryTable, binding the path id as the
                // only argument.
                cursor = eD.queryTable("title", projection, _ID + "=?", new String[]{uri.getLastPathSegment()}, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;

            case TITLES:
                cursor = eD.queryTitles(projection, selection, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;

            case TITLES_BY_CATEGORY_CLAUSE:
                final long cId = Long.valueOf(uri.getLastPathSegment());
                final String selectCat = !TextUtils.isEmpty(selection) ? selection + " AND category_id=" + cId : "category_id=" + cId;
                cursor = eD.queryTitleJoin(cId, projection, selectCat, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), titlesUri);
                return cursor;

            case FAVORITE_TITLES:
                // Matches either the favorite state or the favorite-pending state, compared as
                // quoted strings.
                final String titleSelect = IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE
                        + "' OR " + IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE_PENDING + "'";
                // The OR pair is parenthesised so a caller's AND applies to both states. For
                // example, "x=1" becomes "x=1 AND (fav='A' OR fav='B')" rather than binding to
                // only the first.
                final String selectionString = !TextUtils.isEmpty(selection) ? selection + " AND (" + titleSelect + ")" : titleSelect;
                cursor = eD.queryTitles(projection, selectionString, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), titlesUri);
                return cursor;

            case CATEGORIES:
                // No notification URI is set here, so this cursor does not reload on notifyChange.
                // The same holds for the archive_state branches below.
                cursor = eD.queryTable("category", projection, selection, selectionArgs, sortOrder);
                return cursor;


            case ARCHIVE_STATE:
                cursor = eD.database.query("archive_state", projection, selection, selectionArgs, null, null, sortOrder);
                return cursor;

            case ARCHIVE_STATE_TO_IDS:
                // Path segments are "archives", container id, archive id, so indexes 1 and 2 hold
                // the two ids, which are bound as arguments.
                String containerId = uri.getPathSegments().get(1);
                String archiveId = uri.getPathSegments().get(2);
                cursor = eD.database.query("archive_state", projection, ArchiveStateTable.Columns.container_id.name() + "=? AND " + ArchiveStateTable.Columns.archive_id.name() + " =?", new String[]{containerId, archiveId}, null, null, sortOrder);
                return cursor;

            case ARCHIVE_STATE_ID:
                containerId = uri.getPathSegments().get(1);
                cursor = eD.database.query("archive_state", projection, ArchiveStateTable.Columns.container_id.name() + "=?", new String[]{containerId}, null, null, sortOrder);
                return cursor;

            // ARCHIVE_STATE_ID + 1 is 32, the code for "issues/#/archive_count", so segment 1 here
            // is the numeric issue id. The cursor holds a single COUNT(*) row for archive_state
            // rows with that container id.
            case ARCHIVE_STATE_ID + 1:
                containerId = uri.getPathSegments().get(1);
                cursor = eD.database.rawQuery("SELECT COUNT(*) FROM archive_state WHERE " + ArchiveStateTable.Columns.container_id.name() + "=?", new String[]{containerId});
                return cursor;

            case DOWNLOAD_COMMAND:
                cursor = eD.database.query("download_command", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;

            case DOWNLOAD_COMMAND_ID:
                // The parsed id is inserted into the SQL as a quoted literal and ANDed to the
                // caller's selection when one is given.
                long containerIdLong = Long.parseLong(uri.getLastPathSegment());
                final String selectCont = !TextUtils.isEmpty(selection) ?
                        selection + " and " + DownloadCommandTable.Columns.dc_container_id.name() + "='" + containerIdLong + "'"
                        : selection;
                cursor = eD.database.query("download_command", projection, selectCont, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;

            default:
                // Matched codes without a branch here, such as CATEGORY_TITLES, query the table
                // named by the URI's last segment, "category_titles" in that case.
                String tableName = uri.getLastPathSegment();
                cursor = eD.database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        StrictMode.noteSlowCall(TAG);
        long id;
        int type = URI_MATCHER.match(uri);
        if (type < 0)
            throw new RuntimeException("Unrecognized URI: " + uri);

        switch (type) {
            case NOTHING:
                // Returns the URI unchanged without writing anything.
                return uri;

            case ARCHIVE_STATE:
                return insertArchiveState(uri, contentValues);


            case DOWNLOAD_COMMAND:
                // With CONFLICT_IGNORE, a conflicting row yields a non-positive id. In that case
                // no notification is sent and null is returned instead of a row URI.
                id = EntitlementDatabase.getInstance().database.insertWithOnConflict("download_command", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                if (id > 0) {
                    // Issue and title cursors are notified too, since their contents may reflect
                    // download commands.
                    getContext().getContentResolver().notifyChange(uri, null);
                    getContext().getContentResolver().notifyChange(issuesUri, null);
                    getContext().getContentResolver().notifyChange(titlesUri, null);
                }
                return id > 0 ? uri.buildUpon().appendPath(String.valueOf(id)).build() : null;

            case ISSUES:
                EntitlementDatabase.getInstance().upsertIssue(contentValues);
                // The issue's own URI is built from the _ID in the values, so callers should
                // include _ID.
                String pk = contentValues.getAsString(_ID);
                getContext().getContentResolver().notifyChange(issueUri(pk), null);
                return uri;

            case CATEGORIES:
                EntitlementDatabase.getInstance().upsertRow(contentValues, "category");
                // _ID is read as a Long and unboxed, so values without _ID throw a
                // NullPointerException here after the upsert has run.
                id = contentValues.getAsLong(_ID);
                getContext().getContentResolver().notifyChange(titleUri(id), null);
                getContext().getContentResolver().notifyChange(titleCategoryUriForId(id), null);
                return uri;

            case TITLES:
                EntitlementDatabase.getInstance().upsertRow(contentValues, "title");
                id = contentValues.getAsLong(_ID);
                getContext().getContentResolver().notifyChange(titleUri(id), null);
                return uri;

            case CATEGORY_TITLES:
                EntitlementDatabase eD = EntitlementDatabase.getInstance();
                // The insert runs in its own transaction, and a caught SQLException is only
                // logged. When called from bulkInsert this transaction is nested, so ending it
                // unmarked causes the whole batch to roll back.
                eD.database.beginTransaction();
                try {
                    eD.database.insertWithOnConflict("category_title", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    eD.database.setTransactionSuccessful();
                } catch (SQLException e) {
                    Timber.d(e);
                } finally {
                    eD.database.endTransaction();
                }
                return uri;

            default:
                String tableName = uri.getLastPathSegment();
                // Any other matched code inserts into the table named by the last segment. Unlike
                // DOWNLOAD_COMMAND, the id is appended even when the insert fails, giving a URI
                // ending in the returned id, for example "-1".
                id = EntitlementDatabase.getInstance().database.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                if (id > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return uri.buildUpon().appendPath(String.valueOf(id)).build();
        }
    }

    /**
     * Constraint failures are logged rather than thrown, and the request URI is returned whether
     * or not a row was written. No change notification is sent.
     */
    private static Uri insertArchiveState(Uri uri, ContentValues contentValues) {
        try {
            EntitlementDatabase.getInstance().database.insertWithOnConflict("archive_state", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, e.getMessage(), e);
        }
        return uri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        long start = System.currentTimeMillis();
        int returnValue;
        SQLiteDatabase db = EntitlementDatabase.getInstance().database;

        try {
            db.beginTransaction();
            returnValue = super.bulkInsert(uri, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        long end = System.currentTimeMillis();
        return returnValue;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        StrictMode.noteSlowCall(TAG);
        int type = URI_MATCHER.match(uri);
        if (type < 0)
            throw new RuntimeException("Unrecognized URI: " + uri);
        switch (type) {
            case DOWNLOAD_COMMAND_ID:

                // The container id is bound as the only argument, so a caller selection must not
                // contain placeholders; strings is ignored here.
                String containerId = uri.getLastPathSegment();
                String downloadcommand = !TextUtils.isEmpty(s) ? s + " and " + DownloadCommandTable.Columns.dc_container_id.name() + "=?"
                        : DownloadCommandTable.Columns.dc_container_id.name() + "=?";
                int downloadDelete = EntitlementDatabase.getInstance().database.delete("download_command", downloadcommand, new String[]{containerId});
                if (downloadDelete > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    // The container id doubles as the issue id, so that issue's URI is notified as
                    // well.
                    getContext().getContentResolver().notifyChange(issueUri(containerId), null);
                    getContext().getContentResolver().notifyChange(titlesUri, null);
                }
                return downloadDelete;

            case ARCHIVE_STATE_ID:

                // Segment 1 of "archives/<id>" is the container id; every archive_state row for it
                // is removed, with no notification.
                containerId = uri.getPathSegments().get(1);
                return deleteArchiveState(containerId);

            case ISSUE:

                containerId = uri.getLastPathSegment();
                // Deletes the issue row first, then orphaned titles, then archive_state rows keyed
                // by the same id. Only the issue row count is returned, and nothing is notified.
                int deleted2 = EntitlementDatabase.getInstance().database.delete("issue", _ID + "=?", new String[]{containerId});
                // ID is archive state
                EntitlementDatabase.getInstance().deleteOrphanedTitles();
                deleteArchiveState(containerId);
                return deleted2;


            case CATEGORIES:

                // The category and category_title deletes pass the caller's selection through
                // unchanged and send no notification.
                return deleteRows("category", s, strings);

            case CATEGORY_TITLES:
                return deleteRows("category_title", s, strings);

            default:
                // Other matched codes delete from the table named by the last segment and notify
                // only the request URI.
                String tableName = uri.getLastPathSegment();
                int returnValue = EntitlementDatabase.getInstance().database.delete(tableName, s, strings);
                if (returnValue > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return returnValue;
        }

    }

    /**
     * Removes every archive_state row whose container_id equals the given id and returns how many
     * went.
     */
    private static int deleteArchiveState(String container_id) {
        int deleted = EntitlementDatabase.getInstance().database.delete("archive_state", ArchiveStateTable.Columns.container_id.name() + "=?", new String[]{container_id});
        return deleted;
    }

    private static int deleteRows(String tableName, String s, String[] strings) {
        return EntitlementDatabase.getInstance().database.delete(tableName, s, strings);
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] strings) {
        StrictMode.noteSlowCall(TAG);
        int type = URI_MATCHER.match(uri);
        if (type < 0)
            throw new RuntimeException("Unrecognized URI: " + uri);
        switch (type) {

            case ISSUE:
                try {
                    // updateIssueById already catches its own exceptions, so this catch rarely
                    // runs. Failures return 0 rather than propagating.
                    return updateIssueById(uri.getLastPathSegment(), values);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return 0;

            case ISSUES:

                // Updates issue rows matching the caller's selection and notifies only the request
                // URI. Per-issue URIs are not notified here.
                int updated = updateIssues(values, s, strings);
                if (updated > 0)
                    getContext().getContentResolver().notifyChange(uri, null);
                return updated;

            case ARCHIVE_STATE:

                // Passes the caller's selection straight through and sends no notification.
                return EntitlementDatabase.getInstance().database.update("archive_state", values, s, strings);

            case ARCHIVE_STATE_ID:

                String containerId = uri.getPathSegments().get(1);
                String archivewhere;
                String[] archiveArgs;
                // The container id is always bound first. For example, s="state=?" with
                // strings={"2"} becomes "container_id=? AND state=?" with args {id, "2"}. When s
                // is non-empty, strings must be non-null, since its length is read.
                if (TextUtils.isEmpty(s)) {
                    archivewhere = ArchiveStateTable.Columns.container_id.name() + "=?";
                    archiveArgs = new String[]{containerId};
                } else {
                    archivewhere = ArchiveStateTable.Columns.container_id.name() + "=? AND " + s;
                    archiveArgs = new String[strings.length + 1];
                    archiveArgs[0] = containerId;
                    System.arraycopy(strings, 0, archiveArgs, 1, strings.length);
                }
                int ret = EntitlementDatabase.getInstance().database.update("archive_state", values, archivewhere, archiveArgs);
                if (ret > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return ret;

            case ARCHIVE_STATE_TO_IDS:
                // Both ids come from the path and are bound in place; the caller's selection and
                // args are ignored.
                List<String> uriParams = uri.getPathSegments();
                containerId = uriParams.get(1);
                String archiveId = uriParams.get(2);
                int archiveUpdated = EntitlementDatabase.getInstance().database.update("archive_state", values, ArchiveStateTable.Columns.container_id.name() + "=? AND " + ArchiveStateTable.Columns.archive_id.name() + "=?", new String[]{containerId, archiveId});
                if (archiveUpdated > 0)
                    getContext().getContentResolver().notifyChange(uri, null);
                return archiveUpdated;

            case TITLE:

                // A changed title also notifies favorites and issues, since those queries read
                // title columns.
                int titleUpdated = EntitlementDatabase.getInstance().updateTitle(values, _ID + "=?", new String[]{uri.getLastPathSegment()});
                if (titleUpdated > 0) {
                    getContext().getContentResolver().notifyChange(favoriteTitlesUri, null);
                    getContext().getContentResolver().notifyChange(issuesUri, null);
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return titleUpdated;

            case TITLES:

                // Updates titles matching the caller's selection and notifies favorites plus the
                // request URI.
                int retCount = EntitlementDatabase.getInstance().database.update("title", values, s, strings);
                if (retCount > 0) {
                    getContext().getContentResolver().notifyChange(favoriteTitlesUri, null);
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return retCount;

            case DOWNLOAD_COMMAND_ID:

                String issue_id = uri.getLastPathSegment();
                String where = !TextUtils.isEmpty(s) ?
                        s + " and " + DownloadCommandTable.Columns.dc_container_id.name() + "=?"
                        : DownloadCommandTable.Columns.dc_container_id.name() + "=?";
                // the container id is bound after the caller's selection arguments
                String[] whereArgs;
                // Example: s="state=?" with strings={"done"} gives "state=? and dc_container_id=?"
                // with args {"done", id}. A null strings array leaves the id as the only argument.
                if (strings == null) {
                    whereArgs = new String[]{issue_id};
                } else {
                    whereArgs = new String[strings.length + 1];
                    System.arraycopy(strings, 0, whereArgs, 0, strings.length);
                    whereArgs[strings.length] = issue_id;
                }
                int u = EntitlementDatabase.getInstance().database.update("download_command", values, where, whereArgs);
                if (u > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    getContext().getContentResolver().notifyChange(issuesUri, null);
                    getContext().getContentResolver().notifyChange(titlesUri, null);
                }
                return u;

            default:

                // Other matched codes update the table named by the last segment, notifying the
                // request URI only if rows changed.
                String tableName = uri.getLastPathSegment();
                int returnValue = EntitlementDatabase.getInstance().database.update(tableName, values, s, strings);
                if (returnValue > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return returnValue;
        }
    }

    /**
     * Updates one issue by id. On success it notifies that issue's URI and posts a
     * NotifyLibraryOfChangeEvent to the main thread, and it returns 0 if the update throws.
     */
    private int updateIssueById(String issueId, ContentValues contentValues) {
        int updated = 0;
        try {
            updated = updateIssues(contentValues, _ID + "=?", new String[]{issueId});
            if (updated > 0) {
                getContext().getContentResolver().notifyChange(issueUri(issueId), null);
                Events.postOnMainThread(new NotifyLibraryOfChangeEvent());
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return updated;
    }

    /**
     * Plain update of the issue table shared by the ISSUE and ISSUES paths. Callers handle
     * notifications.
     */
    private static int updateIssues(ContentValues contentValues, String selections, String[] selectargs) {
        return EntitlementDatabase.getInstance().database.update("issue", contentValues, selections, selectargs);
    }
}
