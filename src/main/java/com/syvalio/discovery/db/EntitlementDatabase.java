/*
 * Owns the app's single SQLite database of titles, issues, archives, collections and download
 * state. A nested SQLiteOpenHelper builds the schema at version 25 and walks older files forward
 * through a chain of version checks, while the outer class exposes one shared instance with
 * blocking queries and RxJava wrappers. getInstance builds that instance lazily; its constructor
 * opens the database (which runs onCreate or onUpgrade first), wraps the same helper in sqlbrite
 * on the io scheduler, compiles the prepared statements and resets in-progress archive states.
 * Blocking methods use the raw SQLiteDatabase, while the Observable methods go through
 * BriteDatabase so table changes reach live queries. Upgrades also touch shared preferences,
 * cookies, files and background services, so their effects reach beyond the database.
 */
package com.syvalio.discovery.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.io.Files;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.request.EntitlementsWebserviceRequest;
import com.syvalio.discovery.content.archive.ArchiveState;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.IssueStorage;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.db.tables.CategoryTable;
import com.syvalio.discovery.db.tables.CollectionChannelLinkTable;
import com.syvalio.discovery.db.tables.CollectionChannelTable;
import com.syvalio.discovery.db.tables.CollectionItemTable;
import com.syvalio.discovery.db.tables.CollectionTable;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.PageStateTable;
import com.syvalio.discovery.db.tables.StandaloneArticleTable;
import com.syvalio.discovery.db.tables.Table;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.model.TitleJson;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.issue.ScrubOutdatedDatabaseService;
import com.syvalio.discovery.service.issue.V2RemovalService;
import com.syvalio.discovery.service.storage.ArticleStorageCleaningService;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.StringUtil;
import com.syvalio.discovery.utils.cookie.PersistentCookieStore;
import com.syvalio.discovery.view.library.IssueSortType;
import com.syvalio.discovery.view.preferences.StorageListPreference;
import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.net.HttpCookie;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Cookie;

import timber.log.Timber;

public class EntitlementDatabase {
    /**
     * Tag handed to StrictMode.noteSlowCall by queryIssues, queryTable and queryIssuesByCategory.
     */
    private static final String logTag = StringUtil.buildLogTag(EntitlementDatabase.class);

    /**
     * SQLiteOpenHelper calls onCreate or onUpgrade from the first getWritableDatabase and wraps
     * that call in a transaction. An exception escaping onUpgrade therefore rolls back every
     * database step it already ran and leaves the stored version unchanged. Preference, cookie and
     * file changes made along the way are not rolled back.
     */
    static final class EntitlementDatabaseHelper extends SQLiteOpenHelper {
        public EntitlementDatabaseHelper(final Context context, final String dbName) {
            // The last argument is the schema version; raising it sends each existing file through
            // onUpgrade with its stored version as oldVersion, so each bump needs a matching block
            // there. The null factory selects the default cursor factory.
            super(context, dbName, null, 25);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            new TitleTable().a(db, 0);
            new IssueTable().a(db, 0);
            new ArchiveStateTable().a(db, 0);
            new CategoryTable().a(db, 0);
            createCategoryTitle(db);
            new DownloadCommandTable().a(db, 0);
            new ContentStatusTable().a(db, 0);

            new CollectionTable().a(db, 0);
            new CollectionItemTable().a(db, 0);
            new CollectionChannelTable().a(db, 0);
            new CollectionChannelLinkTable().a(db, 0);
            new StandaloneArticleTable().a(db, 0);
            new PageStateTable().a(db, 0);
        }

        /**
         * Creates the join table between categories and titles. The composite primary key allows
         * each (category_id, title_id) pair only once, and the separate index on category_id
         * serves filtering by category, as in queryIssuesByCategory. Both onCreate and migrateTo8
         * call it; since neither statement says IF NOT EXISTS, calling it when the table already
         * exists raises an SQLException.
         */
        private static void createCategoryTitle(final SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE category_title (category_id INTEGER,title_id INTEGER, PRIMARY KEY (category_id, title_id), " +
                            "FOREIGN KEY (category_id) REFERENCES category(" + CategoryTable.Columns._id.name() + "), " +
                            "FOREIGN KEY (title_id) REFERENCES title(" + TitleTable.Columns._id.name() + "))");

            // Concatenation spelled out: CREATE INDEX category_title_category_id_index ON
            // category_title(category_id).
            db.execSQL("CREATE INDEX "
                    + "category_title" + "_"
                    + "category_id" + "_index ON "
                    + "category_title" + "("
                    + "category_id" + ")");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Runs for version 1 files only. It adds the archive_state columns compressed_size,
            // digest_alg, bundle, prefetch, uri and digest plus issue.download_root, which the
            // version 3 and version 6 steps below read or copy. It then starts
            // ScrubOutdatedDatabaseService.
            if (oldVersion == 1) {
                for (final ArchiveStateTable.Columns column : new ArchiveStateTable.Columns[] {
                        ArchiveStateTable.Columns.compressed_size,
                        ArchiveStateTable.Columns.digest_alg,
                        ArchiveStateTable.Columns.bundle,
                        ArchiveStateTable.Columns.prefetch }) {
                    // The text returned by each column's a() is appended after ADD COLUMN as-is,
                    // while the following loop builds a plain TEXT column from the enum name
                    // alone.
                    db.execSQL("ALTER TABLE archive_state ADD COLUMN " + column.a());
                }

                for (final ArchiveStateTable.Columns column : new ArchiveStateTable.Columns[] {
                        ArchiveStateTable.Columns.uri,
                        ArchiveStateTable.Columns.digest }) {
                    db.execSQL("ALTER TABLE archive_state ADD COLUMN " + column.name() + " TEXT");
                }
                db.execSQL("ALTER TABLE issue ADD COLUMN " + IssueTable.Columns.download_root.a());

                ScrubOutdatedDatabaseService.start(NimApplication.getInstance());
            }

            // Adds lastPageViewed to issue for versions 1 and 2; the before-11 step later copies
            // this column from issue into content_status.
            if (oldVersion <= 2) {
                db.execSQL("ALTER TABLE issue ADD COLUMN " + ContentStatusTable.Columns.lastPageViewed.a());
            }

            if (oldVersion <= 3) {
                final ContentValues issueSet = new ContentValues();
                try {
                    db.update("issue", issueSet, null, null);
                } catch (final Exception e) {
                    Timber.d(e);
                }

                // A uri, digest or digest_alg that is still NULL receives the same marker string.
                // fixInvalidArchiveStates then selects rows whose uri, digest or digest_alg equals
                // that string, so the literal here and the three bound arguments there must stay
                // identical or the cleanup finds nothing.
                final ContentValues setUri = new ContentValues();
                setUri.put(ArchiveStateTable.Columns.uri.name(), "Mu.");
                final String uriWhere = "uri IS NULL";
                final ContentValues setDigest = new ContentValues();
                setDigest.put(ArchiveStateTable.Columns.digest.name(), "Mu.");
                final ContentValues setDigestAlg = new ContentValues();
                setDigestAlg.put(ArchiveStateTable.Columns.digest_alg.name(), "Mu.");

                // There are three separate updates, each limited to rows where its own column is
                // NULL. A row missing only its digest therefore keeps its existing uri and
                // digest_alg and still matches the OR in the cleanup query.
                db.update("archive_state", setUri, uriWhere, null);
                db.update("archive_state", setDigest, "digest IS NULL", null);
                db.update("archive_state", setDigestAlg, "digest_alg IS NULL", null);

                // After applying default values for any corrupt columns, we should find any issue which is in an invalid state
                // And clear its data
                EntitlementDatabaseHelper.fixInvalidArchiveStates(db);

                // Add a primary key to the ArchiveStateTable
                EntitlementDatabaseHelper.recreateArchiveStateTable(db);
            }

            // Versions up to 4 gain the cover_date_format, cover_type, title_keycode and
            // downloaded_preview_image_count columns, and an old unlimited-status preference is
            // converted into PURCHASE_TYPE.
            if (oldVersion <= 4) {
                final NimApplication app = NimApplication.getInstance();
                db.execSQL("ALTER TABLE issue ADD COLUMN " + IssueTable.Columns.cover_date_format.a());
                db.execSQL("ALTER TABLE issue ADD COLUMN " + IssueTable.Columns.cover_type.a());
                db.execSQL("ALTER TABLE title ADD COLUMN " + TitleTable.Columns.title_keycode.a());
                db.execSQL("ALTER TABLE issue ADD COLUMN " +
                        ContentStatusTable.Columns.downloaded_preview_image_count.a());

                // Users with an active unlimited status are marked as UNLIMITED_BASIC
                if (PurchaseType.getCurrent() == PurchaseType.NONE) {
                    // Reached only while PurchaseType.getCurrent() is NONE; when the
                    // UNLIMITED_STATUS preference is absent, nothing is written.
                    String unlimitedStatus = Property.getPreferences(app).getString("UNLIMITED_STATUS", null);
                    if (unlimitedStatus != null) {
                        PurchaseType purchaseType = PurchaseType.NONE;
                        // Only "ACTIVE" maps to UNLIMITED_BASIC. "NONE" and any other stored text
                        // leave the type at NONE, and that NONE is still written below, so any
                        // existing preference ends with PURCHASE_TYPE set explicitly.
                        switch (unlimitedStatus) {
                            case "ACTIVE":
                                purchaseType = PurchaseType.UNLIMITED_BASIC;
                                break;
                            case "NONE":
                                break;
                        }

                        Property.PURCHASE_TYPE.putString(app, purchaseType.name());
                    }
                }
            }

            // Applies to exactly version 4. Files at version 3 or older had archive_state rebuilt
            // by recreateArchiveStateTable from every ArchiveStateTable.Columns value, which
            // includes preview_image, so adding the column again there would fail as a duplicate.
            if (oldVersion == 4) {
                db.execSQL("ALTER TABLE archive_state ADD COLUMN " + ArchiveStateTable.Columns.preview_image.a());
            }

            // Versions up to 6 rebuild title and issue. Each table is renamed to an _old copy, its
            // table class is called with a(db, 7), rows are copied with old column names mapped to
            // new ones, and both _old tables are dropped. Title's title_id and name feed _id and
            // title_name. Issue's issue_id, name, description, created and updated feed _id,
            // issue_name, issue_description, issue_created and issue_updated.
            if (oldVersion <= 6) {
                final String oldTitles = "title_old";
                final String oldIssues = "issue_old";

                db.execSQL("ALTER TABLE title RENAME TO " + oldTitles);
                new TitleTable().a(db, 7);
                // A failing copy is only logged; the _old table is still dropped further down, so
                // its rows are not carried into the new table.
                try {
                    db.execSQL(
                            "INSERT INTO title(" + TitleTable.Columns._id + ","
                                    + TitleTable.Columns.title_name + ","
                                    + TitleTable.Columns.title_keycode + ","
                                    + TitleTable.Columns.image_resource_base + ","
                                    + TitleTable.Columns.opened + ","
                                    + TitleTable.Columns.is_auto_download + ") "
                                    + "SELECT title_id,name,"
                                    + TitleTable.Columns.title_keycode + ","
                                    + "image_resource_base,"
                                    + TitleTable.Columns.opened + ","
                                    + TitleTable.Columns.is_auto_download +
                                    " FROM " + oldTitles);
                } catch (final Exception e) {
                    Timber.d(e);
                }

                db.execSQL("ALTER TABLE issue RENAME TO " + oldIssues);
                new IssueTable().a(db, 7);
                try {
                    // The last selected value fills has_metablock from the expression state !=
                    // GONE AND state != UNKNOWN, which SQLite evaluates to 1 or 0: an issue in
                    // COMPLETE gets 1, one in GONE gets 0. The other values map by position to the
                    // column list above.
                    db.execSQL(
                            "INSERT INTO issue(" + IssueTable.Columns._id + ","
                                    + IssueTable.Columns.title_id + ","
                                    + IssueTable.Columns.issue_name + ","
                                    + IssueTable.Columns.issue_description + ","
                                    + IssueTable.Columns.preview_prefix + ","
                                    + IssueTable.Columns.thumbnail_prefix + ","
                                    + IssueTable.Columns.cover_date + ","
                                    + IssueTable.Columns.cover_date_format + ","
                                    + IssueTable.Columns.cover_type + ","
                                    + IssueTable.Columns.cover_sort_date + ","
                                    + "last_opened_date,read,"
                                    + ContentStatusTable.Columns.downloaded_size + ","
                                    + ContentStatusTable.Columns.downloaded_preview_image_count + ","
                                    + IssueTable.Columns.issue_created + ","
                                    + "issue_updated,"
                                    + ContentStatusTable.Columns.state + ","
                                    + "user_page_group ,user_child_page,"
                                    + IssueTable.Columns.download_root + ","
                                    + ContentStatusTable.Columns.has_metablock + ") "
                                    + "SELECT issue_id,"
                                    + IssueTable.Columns.title_id + ",name,description,"
                                    + IssueTable.Columns.preview_prefix + ","
                                    + IssueTable.Columns.thumbnail_prefix + ","
                                    + IssueTable.Columns.cover_date + ","
                                    + IssueTable.Columns.cover_date_format + ","
                                    + IssueTable.Columns.cover_type + ","
                                    + IssueTable.Columns.cover_sort_date + ","
                                    + "last_opened_date,read,"
                                    + ContentStatusTable.Columns.downloaded_size + ","
                                    + ContentStatusTable.Columns.downloaded_preview_image_count + ","
                                    + "created,"
                                    + "updated,"
                                    + ContentStatusTable.Columns.state + ","
                                    + "user_page_group,user_child_page,"
                                    + IssueTable.Columns.download_root + ","
                                    + ContentStatusTable.Columns.state + "!='" + ContentStatus.State.GONE + "'"
                                    + " AND "
                                    + ContentStatusTable.Columns.state + "!='" + ContentStatus.State.UNKNOWN + "'"
                                    + " FROM " + oldIssues);
                } catch (final Exception e) {
                    Timber.d(e);
                }

                db.execSQL("DROP TABLE " + oldTitles);
                db.execSQL("DROP TABLE " + oldIssues);

                // Recomputes total_archive_size for issues that are not COMPLETE and have
                // has_metablock = 1, as the sum of compressed_size over their non-prefetch
                // archives. For example, archives of 100 and 50 with prefetch 0 plus one of 30
                // with prefetch 1 give 150. An issue with no matching archive rows gets NULL,
                // since the scalar subquery returns no row.
                try {
                    db.execSQL("UPDATE issue"
                            + " SET " + ContentStatusTable.Columns.total_archive_size + " = "
                            + "   (SELECT SUM(" + ArchiveStateTable.Columns.compressed_size + ") "
                            + "   FROM archive_state"
                            + "   WHERE " + ArchiveStateTable.Columns.container_id.name() + " = issue." + IssueTable.Columns._id.name()
                            + " AND " + ArchiveStateTable.Columns.prefetch + " = 0 "
                            + "   GROUP BY " + ArchiveStateTable.Columns.container_id + ") "
                            + "WHERE " + ContentStatusTable.Columns.state + " <> '" + ContentStatus.State.COMPLETE + "' "
                            + "AND " + ContentStatusTable.Columns.has_metablock + " = 1");

                    // Uses the same filter as above but counts archive rows with preview_image = 1
                    // into total_preview_image_count. Both updates share one try, so if the first
                    // throws, the second is skipped.
                    db.execSQL("UPDATE issue"
                            + " SET " + ContentStatusTable.Columns.total_preview_image_count + " = "
                            + "   (SELECT COUNT(ROWID) "
                            + "   FROM archive_state"
                            + "   WHERE " + ArchiveStateTable.Columns.container_id + " = issue." + IssueTable.Columns._id.name()
                            + " AND " + ArchiveStateTable.Columns.preview_image + " = 1 "
                            + "   GROUP BY " + ArchiveStateTable.Columns.container_id + ") "
                            + "WHERE " + ContentStatusTable.Columns.state + " <> '" + ContentStatus.State.COMPLETE + "' "
                            + "AND " + ContentStatusTable.Columns.has_metablock + " = 1");

                } catch (final Exception e) {
                    Timber.d(e);
                }
            }

            if (oldVersion <= 7) {
                migrateTo8(db);
            }

            // Versions up to 9 clear FIRST_TIME_APP_OPEN and migrate cookies for the push,
            // services and webserver URLs. getSetting throws IllegalStateException when any of
            // those settings is empty, which leaves onUpgrade and rolls back the whole upgrade
            // transaction.
            if (oldVersion <= 9) {
                Property.FIRST_TIME_APP_OPEN.putBoolean(NimApplication.getInstance(), false);

                final NimApplication app = NimApplication.getInstance();
                final String[] cookieUrls = new String[] {
                        getSetting(app, R.string.setting_push_url, R.string.setting_push_url_default),
                        getSetting(app, R.string.setting_services_url, R.string.setting_services_url_default),
                        getSetting(app, R.string.setting_webserver_url, R.string.setting_webserver_url_default)
                };
                migrateCookies(cookieUrls);
            }

            // Versions before 11 turn issue ids into container ids: archive_state.issue_id becomes
            // container_id, download_command.dc_issue_id becomes dc_container_id, and the
            // per-issue status columns move from issue into the new content_status table. Files at
            // exactly 10 skipped the version 9 block, so they run their own cookie migration,
            // limited to the webserver URL.
            if (oldVersion < 11) {
                if (oldVersion == 10) {
                    final NimApplication app = NimApplication.getInstance();
                    final String[] cookieUrls = new String[] {
                            getSetting(app, R.string.setting_webserver_url, R.string.setting_webserver_url_default)
                    };
                    migrateCookies(cookieUrls);
                }

                Property.APP_UPGRADE.putBoolean(NimApplication.getInstance(), true);

                new CollectionTable().a(db, 11);
                new CollectionItemTable().a(db, 11);
                new CollectionChannelTable().a(db, 11);
                new CollectionChannelLinkTable().a(db, 11);
                new StandaloneArticleTable().a(db, 11);
                new ContentStatusTable().a(db, 11);

                // migration_tmp is reused in turn for archive_state, download_command and issue.
                // Each copy must therefore be followed by a DROP of migration_tmp before the next
                // table is renamed to that name, or the rename fails because the name is taken.
                final String tempTable = "migration_tmp";
                final ArchiveStateTable archiveStateTable = new ArchiveStateTable();
                db.execSQL("ALTER TABLE archive_state RENAME TO " + tempTable);
                archiveStateTable.a(db, 11);
                try {
                    db.execSQL("INSERT INTO archive_state ("
                            + ArchiveStateTable.Columns.archive_id + ","
                            + ArchiveStateTable.Columns.container_id + ","
                            + ArchiveStateTable.Columns.state + ","
                            + ArchiveStateTable.Columns.download_date + ","
                            + ArchiveStateTable.Columns.uri + ","
                            + ArchiveStateTable.Columns.compressed_size + ","
                            + ArchiveStateTable.Columns.exploded_size + ","
                            + ArchiveStateTable.Columns.preview_image + ","
                            + ArchiveStateTable.Columns.digest + ","
                            + ArchiveStateTable.Columns.digest_alg + ","
                            + ArchiveStateTable.Columns.prefetch + ","
                            + ArchiveStateTable.Columns.bundle + ","
                            + ArchiveStateTable.Columns.last_touched + ") "
                            + "SELECT " + ArchiveStateTable.Columns.archive_id + ",issue_id, "
                            + ArchiveStateTable.Columns.state + ","
                            + ArchiveStateTable.Columns.download_date + ","
                            + ArchiveStateTable.Columns.uri + ","
                            + ArchiveStateTable.Columns.compressed_size + ","
                            + ArchiveStateTable.Columns.exploded_size + ","
                            + ArchiveStateTable.Columns.preview_image + ","
                            + ArchiveStateTable.Columns.digest + ","
                            + ArchiveStateTable.Columns.digest_alg + ","
                            + ArchiveStateTable.Columns.prefetch + ","
                            + ArchiveStateTable.Columns.bundle + ","
                            + ArchiveStateTable.Columns.last_touched
                            + " FROM " + tempTable);
                } catch (final Exception e) {
                    Timber.d(e);
                }

                db.execSQL("DROP TABLE " + tempTable);

                final DownloadCommandTable downloadCommandTable = new DownloadCommandTable();
                // Only files above version 8 have download_command renamed and copied. For version
                // 8 and below, nothing is renamed before a(db, 11) is called and no rows are
                // copied. Every copied command gets dc_container_type 0.
                if (oldVersion > 8) {
                    db.execSQL("ALTER TABLE download_command RENAME TO " + tempTable);
                }
                downloadCommandTable.a(db, 11);
                if (oldVersion > 8) {
                    try {
                        db.execSQL("INSERT INTO download_command ("
                                + DownloadCommandTable.Columns._id + ","
                                + DownloadCommandTable.Columns.dc_container_id + ","
                                + DownloadCommandTable.Columns.dc_type + ","
                                + DownloadCommandTable.Columns.dc_container_type + ","
                                + DownloadCommandTable.Columns.dc_priority + ","
                                + DownloadCommandTable.Columns.dc_status + ","
                                + DownloadCommandTable.Columns.cellular_override + ","
                                + DownloadCommandTable.Columns.dc_sort_order + ") "
                                + "SELECT " + DownloadCommandTable.Columns._id + ",dc_issue_id,"
                                + DownloadCommandTable.Columns.dc_type + ",0,"
                                + DownloadCommandTable.Columns.dc_priority + ","
                                + DownloadCommandTable.Columns.dc_status + ","
                                + DownloadCommandTable.Columns.cellular_override + ","
                                + DownloadCommandTable.Columns.dc_sort_order
                                + " FROM " + tempTable);
                        db.execSQL("DROP TABLE " + tempTable);
                    } catch (final Exception e) {
                        Timber.d(e);
                    }
                }

                final IssueTable issueTable = new IssueTable();
                final ContentStatusTable csTable = new ContentStatusTable();
                try {
                    // This copy reads the status columns from the old issue table, so it has to
                    // run before issue is renamed and rebuilt below without them. Each issue's _id
                    // becomes the container_id of its content_status row, and issue_updated
                    // becomes updated.
                    db.execSQL("INSERT INTO content_status("
                            + ContentStatusTable.Columns.container_id + ","
                            + ContentStatusTable.Columns.last_opened_date + ","
                            + ContentStatusTable.Columns.downloaded_size + ","
                            + ContentStatusTable.Columns.meta_data_downloaded + ","
                            + ContentStatusTable.Columns.total_meta_data_size + ","
                            + ContentStatusTable.Columns.downloaded_preview_image_count + ","
                            + ContentStatusTable.Columns.state + ","
                            + ContentStatusTable.Columns.user_child_page + ","
                            + ContentStatusTable.Columns.lastPageViewed + ","
                            + ContentStatusTable.Columns.has_metablock + ","
                            + ContentStatusTable.Columns.total_preview_image_count + ","
                            + ContentStatusTable.Columns.total_archive_size + ","
                            + ContentStatusTable.Columns.updated + ") "
                            + "SELECT _id,last_opened_date,downloaded_size,meta_data_downloaded,total_meta_data_size,"
                            + "downloaded_preview_image_count,state,user_child_page,lastPageViewed,has_metablock,"
                            + "total_preview_image_count,total_archive_size,issue_updated"
                            + " FROM issue");
                } catch (final Exception e) {
                    Timber.d(e);
                }

                // Rebuilds issue with only the descriptive columns listed; status values now live
                // in content_status from the copy above.
                db.execSQL("ALTER TABLE issue RENAME TO " + tempTable);
                issueTable.a(db, 11);
                try {
                    db.execSQL("INSERT INTO issue ("
                            + IssueTable.Columns._id + ","
                            + IssueTable.Columns.title_id + ","
                            + IssueTable.Columns.issue_name + ","
                            + IssueTable.Columns.issue_description + ","
                            + IssueTable.Columns.preview_prefix + ","
                            + IssueTable.Columns.thumbnail_prefix + ","
                            + IssueTable.Columns.cover_date + ","
                            + IssueTable.Columns.cover_date_format + ","
                            + IssueTable.Columns.go_live_date + ","
                            + IssueTable.Columns.cover_type + ","
                            + IssueTable.Columns.cover_sort_date + ","
                            + IssueTable.Columns.issue_created + ","
                            + IssueTable.Columns.download_root + ","
                            + IssueTable.Columns.content_version_unsupported + ","
                            + IssueTable.Columns.version + ","
                            + IssueTable.Columns.is_prerelease + ") "
                            + "SELECT " + IssueTable.Columns._id + ","
                            + IssueTable.Columns.title_id + ","
                            + IssueTable.Columns.issue_name + ","
                            + IssueTable.Columns.issue_description + ","
                            + IssueTable.Columns.preview_prefix + ","
                            + IssueTable.Columns.thumbnail_prefix + ","
                            + IssueTable.Columns.cover_date + ","
                            + IssueTable.Columns.cover_date_format + ","
                            + IssueTable.Columns.go_live_date + ","
                            + IssueTable.Columns.cover_type + ","
                            + IssueTable.Columns.cover_sort_date + ","
                            + IssueTable.Columns.issue_created + ","
                            + IssueTable.Columns.download_root + ","
                            + IssueTable.Columns.content_version_unsupported + ","
                            + IssueTable.Columns.version + ","
                            + IssueTable.Columns.is_prerelease
                            + " FROM " + tempTable);
                } catch (final Exception e) {
                    Timber.d(e);
                }

                db.execSQL("DROP TABLE " + tempTable);
                new EntitlementsWebserviceRequest().clearLastUpdate();
            }

            // Before 13, STORAGE_SOFT_CAP is passed through SizeCategory.fromPercent and the
            // category's value is stored back. Then the static a(db, table, 12, 13) is called for
            // the collection, standalone article and issue table classes.
            if (oldVersion < 13) {
                final StorageListPreference.SizeCategory softCap =
                        StorageListPreference.SizeCategory.fromPercent(Property.STORAGE_SOFT_CAP.getLongDefault(NimApplication.getInstance()));
                Property.STORAGE_SOFT_CAP.setLong(softCap.value);

                Property.APP_UPGRADE.putBoolean(NimApplication.getInstance(), true);
                // collection_item is not migrated but dropped and rebuilt with a(db, 13), so every
                // existing collection item row is discarded.
                CollectionTable.a(db, new CollectionTable(), 12, 13);
                // Drop the item table and create it again
                db.execSQL("DROP TABLE collection_item");
                new CollectionItemTable().a(db, 13);

                final StandaloneArticleTable standaloneArticleTable = new StandaloneArticleTable();
                StandaloneArticleTable.a(db, standaloneArticleTable, 12, 13);

                IssueTable.a(db, new IssueTable(), 12, 13);
            }

            if (oldVersion < 14) {
                Property.GCM_REGISTERED_ON_SERVER.setBoolean(false);
                new EntitlementsWebserviceRequest().clearLastUpdate();
            }

            if (oldVersion < 15) {
                EntitlementDatabaseHelper.migrateTo15(db);
            }

            // The four table calls share one try: if one throws, those after it in this list are
            // skipped and only a log entry remains, while APP_UPGRADE is still set.
            if (oldVersion < 16) {
                try {
                    Table.a(db, new ContentStatusTable(), 15, 16);
                    Table.a(db, new DownloadCommandTable(), 15, 16);
                    Table.a(db, new ArchiveStateTable(), 15, 16);
                    Table.a(db, new CollectionItemTable(), 15, 16);
                } catch (final Exception e) {
                    Timber.d(e);
                }
                Property.APP_UPGRADE.setBoolean(true);
            }

            // Before 17, cookies for all three URLs are migrated again, content_status goes from
            // 16 to 17 through Table.a, and ArticleStorageCleaningService.requestCleanup is called
            // with Long.MAX_VALUE. APP_UPGRADE is set unless the NimEnv variant check returns
            // true.
            if (oldVersion < 17) {
                final NimApplication app = NimApplication.getInstance();
                final String[] cookieUrls = new String[] {
                        getSetting(app, R.string.setting_push_url, R.string.setting_push_url_default),
                        getSetting(app, R.string.setting_services_url, R.string.setting_services_url_default),
                        getSetting(app, R.string.setting_webserver_url, R.string.setting_webserver_url_default)
                };
                migrateCookies(cookieUrls);

                try {
                    // Upgrade content_status table
                    Table.a(db, new ContentStatusTable(), 16, 17);
                } catch (final Exception e) {
                    Timber.d(e);
                }

                ArticleStorageCleaningService.requestCleanup(Long.MAX_VALUE);

                if (!NimEnv.isRogersVariant()) {
                    Property.APP_UPGRADE.setBoolean(true);
                }
            }

            // Before 18, APP_UPGRADE is set under the same variant check as the block above; files
            // at 16 or older have already gone through that block too.
            if (oldVersion < 18) {
                if (!NimEnv.isRogersVariant()) {
                    Property.APP_UPGRADE.setBoolean(true);
                }
            }

            // Before 19, a(db, 19) is called on PageStateTable, the table that getPageStates
            // reads, and APP_UPGRADE is set.
            if (oldVersion < 19) {
                Property.APP_UPGRADE.setBoolean(true);
                final PageStateTable pageStateTable = new PageStateTable();
                pageStateTable.a(db, 19);
            }

            if (oldVersion < 20) {
                new EntitlementsWebserviceRequest().clearLastUpdate();
            }

            // Before 24, APP_UPGRADE is set and NimApplication.unregisterPushToken() is called.
            if (oldVersion < 24) {
                Property.APP_UPGRADE.putBoolean(NimApplication.getInstance(), true);
                NimApplication.unregisterPushToken();
            }
            if (oldVersion < 25) {
                Property.APP_UPGRADE.putBoolean(NimApplication.getInstance(), true);
            }

            // Runs after every upgrade, whatever oldVersion was, resetting
            // content_version_unsupported to 0 on all issues. A failure here is logged and does
            // not abort the upgrade.
            try {
                ContentValues values = new ContentValues();
                values.put(IssueTable.Columns.content_version_unsupported.name(), 0);
                db.update("issue", values, null, null);
            } catch (final Exception e) {
                Timber.d(e, "Exception clearing unsupported content version.  Ignoring.");
            }
        }

        /**
         * Holds the version 8 steps. It records whether any titles exist, rebuilds title, points
         * each title at its latest issue, creates the category tables, clears unread-issue
         * notifications, starts V2RemovalService and resets an unusable issue sort preference.
         * Renaming title to title_old here requires that no title_old table remains; the version 6
         * block ensures this by dropping its own.
         */
        private static void migrateTo8(final SQLiteDatabase db) {
            final NimApplication app = NimApplication.getInstance();

            // count(ROWID) always returns exactly one row, so moveToFirst succeeds even on an
            // empty table. FIRST_TIME_PICKER_SHOWN becomes true when at least one title exists and
            // false otherwise.
            final Cursor cursor = db.query("title", new String[] { "count(ROWID)" }, null, null, null, null, null);
            cursor.moveToFirst();
            int totalCount = cursor.getInt(0);
            Property.FIRST_TIME_PICKER_SHOWN.putBoolean(app, totalCount > 0);
            cursor.close();

            final String oldTitles = "title_old";

            TitleTable.a(db, new TitleTable(), 7, 8);
            IssueTable.a(db, new IssueTable(), 7, 8);

            db.execSQL("ALTER TABLE title RENAME TO " + oldTitles);

            // Make sure the auto download is set to 0 instead of NULL
            db.execSQL("UPDATE " + oldTitles +
                    " SET " + TitleTable.Columns.is_auto_download + " = 0 " +
                    "WHERE " + TitleTable.Columns.is_auto_download + " IS NULL");

            // The old table's NULL is_auto_download values were set to 0 just above, so every
            // copied title carries 0 or 1 there.
            new TitleTable().a(db, 8);
            try {
                db.execSQL(
                        "INSERT INTO title(" + TitleTable.Columns._id + ","
                                + TitleTable.Columns.title_name + ","
                                + TitleTable.Columns.title_keycode + ","
                                + TitleTable.Columns.image_resource_base + ","
                                + TitleTable.Columns.is_auto_download + ","
                                + TitleTable.Columns.opened + ","
                                + TitleTable.Columns.subscription_type + ") "
                                + "SELECT "
                                + TitleTable.Columns._id + ","
                                + TitleTable.Columns.title_name + ","
                                + TitleTable.Columns.title_keycode + ","
                                + TitleTable.Columns.image_resource_base + ","
                                + TitleTable.Columns.is_auto_download + ","
                                + TitleTable.Columns.opened + ","
                                + TitleTable.Columns.subscription_type
                                + " FROM " + oldTitles);
            } catch (final Exception e) {
                Timber.d(e);
            }

            db.execSQL("DROP TABLE " + oldTitles);

            // For each title, the latest issue is looked up and written into both
            // latest_downloaded_issue_id and latest_issue_id.
            final Cursor titleCursor = db.query("title", new String[] { TitleTable.Columns._id.name() }, null, null, null, null,
                    null);
            if (titleCursor.moveToFirst()) {
                do {
                    final long titleId = titleCursor.getLong(titleCursor.getColumnIndex(TitleTable.Columns._id.name()));

                    // SQLite fills the bare _id in a MAX() aggregate from the row that holds the
                    // maximum, so this yields the issue with the greatest cover_sort_date for the
                    // title; with ties, one of the tied rows is used. The aggregate always returns
                    // one row, so moveToFirst also succeeds for a title with no issues.
                    final Cursor issue = db
                            .rawQuery("SELECT MAX(" + IssueTable.Columns.cover_sort_date + ")," + IssueTable.Columns._id.name()
                                    + " FROM issue WHERE "
                                    + IssueTable.Columns.title_id + "=" + titleId, null);
                    if (issue.moveToFirst()) {
                        final long issueId = issue.getLong(issue.getColumnIndex(IssueTable.Columns._id.name()));
                        db.execSQL("UPDATE title"
                                + " SET " + TitleTable.Columns.latest_downloaded_issue_id.name() + "=" + issueId
                                + "," + TitleTable.Columns.latest_issue_id.name() + "=" + issueId +
                                " WHERE " + TitleTable.Columns._id + "=" + titleId);
                    }
                    issue.close();
                } while (titleCursor.moveToNext());
            }
            titleCursor.close();

            // The category and category_title tables are created here for upgraded files, matching
            // what onCreate builds for fresh ones.
            new CategoryTable().a(db, 0);
            createCategoryTitle(db);

            Property.UNREAD_ISSUE_NOTIFICATIONS.putString(app, null);
            V2RemovalService.start(app);

            // The stored sort name must parse as an IssueSortType and be supported. An unknown
            // name makes valueOf throw IllegalArgumentException and an unsupported one fails
            // isSupported; in both cases the preference is reset to IssueSortType.defaultSort.
            final String issueOrder = Property.ISSUE_SORTER_KEY.getString(NimApplication.getInstance(), IssueSortType.defaultSort.name());
            try {
                final IssueSortType result = IssueSortType.valueOf(issueOrder);
                if (!IssueSortType.isSupported(result)) {
                    Property.ISSUE_SORTER_KEY.putString(app, IssueSortType.defaultSort.name());
                }
            } catch (IllegalArgumentException e) {
                Timber.d(e);
                Property.ISSUE_SORTER_KEY.putString(app, IssueSortType.defaultSort.name());
            }
        }

        /**
         * Holds the version 15 steps: collection, collection item and content_status table calls,
         * storage_location stamping and file moves on external storage. Everything runs in one
         * try, so the first exception, such as an IOException from Files.move, skips all later
         * steps including setting APP_UPGRADE, and is only logged.
         */
        private static void migrateTo15(final SQLiteDatabase db) {
            try {
                Table.a(db, new CollectionTable(), 14, 15);
                Table.a(db, new CollectionItemTable(), 14, 15);

                ContentStatusTable.a(db, new ContentStatusTable(), 13, 15);
                ContentValues currentContentStorageLoc = new ContentValues();
                // Every content_status row gets the current external storage path as
                // storage_location; when that path is empty, no row is updated.
                final String externalStoragePath = Storage.getExternalStoragePath();
                if (!TextUtils.isEmpty(externalStoragePath)) {
                    currentContentStorageLoc.put(ContentStatusTable.Columns.storage_location.name(), externalStoragePath);
                    db.update("content_status", currentContentStorageLoc, null, null);
                }

                // Moves entries named collections or webview, or whose names start with content_,
                // from the external files directory into a subdirectory of it named by
                // EXTERNAL_STORAGE_DIRECTORY. For example, content_42 ends up as content_42 inside
                // that subdirectory. listFiles returns null when the directory cannot be listed,
                // and then nothing moves.
                if (!TextUtils.isEmpty(Property.EXTERNAL_FILES_DIRS_BASE.getDefaultString(NimApplication.getInstance()))) {
                    final File sdCardDir = Storage.getExternalFilesDir();
                    File[] sdCardFiles = sdCardDir.listFiles();

                    if (sdCardFiles != null) {
                        for (File f : sdCardFiles) {
                            String base = Property.EXTERNAL_STORAGE_DIRECTORY.getDefaultString(NimApplication.getInstance());
                            if (f.getName().equals("collections") || f.getName().equals("webview") || f.getName().startsWith("content_")) {
                                final File target = new File(new File(sdCardDir, base), f.getName());
                                Files.move(f, target);
                            }
                        }
                    }
                }

                Property.APP_UPGRADE.putBoolean(NimApplication.getInstance(), true);
            } catch (final Exception e) {
                Timber.d(e);
            }
        }

        /**
         * Gathers cookies from the WebView CookieManager for the given URLs, appends the cookies
         * from PersistentCookieStore, clears that store, then passes the combined list to
         * SharedPrefsCookiePersistor's a. Both sources go into one list, so a cookie present in
         * both appears twice.
         */
        private static void migrateCookies(final String[] urls) {
            final NimApplication app = NimApplication.getInstance();
            ArrayList<Cookie> cookies = new ArrayList<>();
            moveCookiesFromWebView(urls, app, cookies);
            PersistentCookieStore pcs = new PersistentCookieStore(app);
            // A null default domain makes convertCookies skip old-store cookies that have no
            // domain instead of assigning one.
            EntitlementDatabaseHelper.convertCookies(null, cookies, pcs.getCookies());
            // The store is emptied only after getCookies has been read into the list, so its
            // cookies are not lost before conversion.
            pcs.removeAll();
            new SharedPrefsCookiePersistor(NimApplication.getInstance()).a(cookies);
        }

        /**
         * Reads the Cookie header string the WebView CookieManager holds for each URL and converts
         * it, using the URL's host as the default domain. Any exception for one URL, such as a
         * malformed URL or a cookie piece that HttpCookie.parse rejects, is logged and ends that
         * URL's processing. Cookies already added to outCookies stay.
         */
        private static void moveCookiesFromWebView(final String[] urls, final Context context, final List<Cookie> outCookies) {
            //noinspection deprecation
            CookieSyncManager.createInstance(context);
            final CookieManager cm = CookieManager.getInstance();

            for (final String url : urls) {
                final String cookieHeader = cm.getCookie(url);

                try {
                    final String domain = new URL(url).getHost();

                    parseCookieHeader(domain, outCookies, cookieHeader);
                } catch (Exception e) {
                    Timber.d(e, "Error moving ancient cookie!");
                }
            }

            // From Lollipop on, flush writes the CookieManager's in-memory cookies to persistent
            // storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cm.flush();
            }
        }

        /**
         * Splits a header such as "a=1; b=2" on ';' into "a=1" and " b=2" and parses each piece
         * separately with HttpCookie.parse. A null header, which getCookie gives for a URL without
         * cookies, adds nothing.
         */
        private static void parseCookieHeader(final String domain, final List<Cookie> destination,
                                              final String cookieHeader) {
            if (cookieHeader != null) {
                for (final String s : Splitter.on(';').split(cookieHeader)) {
                    final List<HttpCookie> cookies = HttpCookie.parse(s);
                    convertCookies(domain, destination, cookies);
                }
            }
        }

        /**
         * Turns java.net.HttpCookie values into OkHttp Cookie objects. A cookie without a domain
         * gets defaultDomain, or is skipped when that is also empty, and a leading dot is removed,
         * so ".a.b" becomes "a.b". Each cookie gets the fixed far-future expiry, and one whose
         * path Cookie.Builder rejects is skipped. setDomain changes the passed HttpCookie itself.
         */
        private static void convertCookies(final String defaultDomain, final List<Cookie> destination,
                                           final List<HttpCookie> cookies) {
            for (final HttpCookie httpCookie : cookies) {
                if (TextUtils.isEmpty(httpCookie.getDomain())) {
                    if (TextUtils.isEmpty(defaultDomain)) {
                        Timber.d("Domain missing for cookie: %s", httpCookie);
                        continue;
                    } else {
                        Timber.d("Domain missing for cookie: %s.  Using %s", httpCookie, defaultDomain);
                        httpCookie.setDomain(defaultDomain);
                    }
                }

                final Cookie.Builder builder = new Cookie.Builder();

                String domain = httpCookie.getDomain();
                if (domain.startsWith(".")) {
                    domain = domain.substring(1); // Chop off leading . from domain
                }
                builder.domain(domain);

                builder.expiresAt(253402300799999L); // Set to maximum value (year 9999)
                builder.name(httpCookie.getName());
                builder.value(httpCookie.getValue());

                try {
                    // Cookie.Builder.path throws IllegalArgumentException for a path that does not
                    // start with '/', which sends the loop on to the next cookie. A null path is
                    // only logged, and the builder keeps its own default.
                    if (httpCookie.getPath() != null) {
                        builder.path(httpCookie.getPath());
                    } else {
                        Timber.d("Path missing for cookie: %s", httpCookie);
                    }
                } catch (final IllegalArgumentException e) {
                    Timber.e(e, "Invalid path for cookie: %s", httpCookie);
                    // Skip this cookie
                    continue;
                }

                // Besides name, value, domain and path, only the secure flag is carried over;
                // HttpOnly and the original expiry are not copied.
                if (httpCookie.getSecure()) {
                    builder.secure();
                }

                destination.add(builder.build());
            }
        }

        /**
         * Looks up the preference whose key is the string resource keyId, falling back to the
         * string resource defaultValueId. An empty result throws IllegalStateException, which
         * escapes onUpgrade and rolls back the upgrade transaction.
         */
        private static String getSetting(final Context context, final int keyId, int defaultValueId) {
            final SharedPreferences sp = Property.getPreferences(context);
            final String value = sp.getString(context.getString(keyId), context.getString(defaultValueId));
            if (TextUtils.isEmpty(value)) {
                throw new IllegalStateException("Environment settings have not been initialized.");
            }
            return value;
        }

        /**
         * Handles every issue with an archive_state row whose uri, digest or digest_alg was missing
         * and so holds the placeholder that onUpgrade filled in. Its archive rows are deleted, its
         * issue state becomes GONE, and its stored files are purged. A storage failure is logged
         * and the loop goes on to the next issue. The cursor is closed on every path, including
         * the early return.
         */
        private static void fixInvalidArchiveStates(final SQLiteDatabase db) {
            String query =
                    "SELECT DISTINCT issue_id FROM archive_state WHERE uri = ? OR digest = ? OR digest_alg = ?";
            Cursor cursor = db.rawQuery(query, new String[] { "Mu.", "Mu.", "Mu." });
            try {

                if (cursor.getCount() == 0) {
                    return;
                }

                while (cursor.moveToNext()) {
                    // Each issue id is read as a string and used as-is for the delete, the update
                    // and the IssueStorage lookup.
                    String issueId = cursor.getString(0);

                    // Delete the archive state for the Issue
                    int rowsDeleted = db.delete("archive_state", "issue_id=?",
                            new String[] { issueId });

                    // Set the Issue status to GONE
                    ContentValues values = new ContentValues();
                    values.put(ContentStatusTable.Columns.state.name(), ContentStatus.State.GONE.name());
                    db.update("issue", values, "issue_id=?",
                            new String[] { issueId });

                    // Delete issue data
                    try {
                        final Storage issueStorage = IssueStorage.getIssueStorage(issueId, PresentationClass.DFT, "");
                        long filesDeleted = issueStorage.purge();
                        Timber.d("Invalid data for Issue[%s], deleted %d content files, %d invalid rows.", issueId, filesDeleted, rowsDeleted);
                    } catch (StorageException e) {
                        Timber.d(e);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Rebuilds archive_state with a composite primary key on (archive_id, container_id). A new
         * table named neo_archive_state is created, rows are copied from the old table, the old
         * table is dropped and the new one is renamed to archive_state.
         */
        private static void recreateArchiveStateTable(final SQLiteDatabase db) {
            Joiner j = Joiner.on(", ");
            String[] columns = new String[] {
                    ArchiveStateTable.Columns.archive_id.name(),
                    ArchiveStateTable.Columns.container_id.name(),
                    ArchiveStateTable.Columns.state.name(),
                    ArchiveStateTable.Columns.download_date.name(),
                    ArchiveStateTable.Columns.uri.name(),
                    ArchiveStateTable.Columns.compressed_size.name(),
                    ArchiveStateTable.Columns.exploded_size.name(),
                    ArchiveStateTable.Columns.digest.name(),
                    ArchiveStateTable.Columns.digest_alg.name(),
                    ArchiveStateTable.Columns.prefetch.name(),
                    ArchiveStateTable.Columns.bundle.name(),
                    ArchiveStateTable.Columns.last_touched.name(), };
            // Paired by position with columns above: the value of the i-th old name is copied into
            // the i-th new name, so old id goes to archive_id and issue_id to container_id. A
            // column added to one array needs its partner at the same index in the other.
            String[] oldColumns = new String[] {
                    "id", // Older name for archive_id column
                    "issue_id",
                    "state",
                    "download_date",
                    "uri",
                    "compressed_size",
                    "exploded_size",
                    "digest",
                    "digest_alg",
                    "prefetch",
                    "bundle",
                    "last_touched", };
            String tempTable = "neo_archive_state";
            // Create the new table
            StringBuilder builder = new StringBuilder();
            // Each ArchiveStateTable.Columns value's a() text is appended with a trailing comma,
            // and the primary key clause then closes the list, giving CREATE TABLE
            // neo_archive_state (<columns>,PRIMARY KEY (archive_id,container_id)).
            builder.append("CREATE TABLE ").append(tempTable).append(" (");
            for (ArchiveStateTable.Columns col : ArchiveStateTable.Columns.values()) {
                builder.append(col.a()).append(",");
            }
            db.execSQL(builder
                    .append("PRIMARY KEY (").append(ArchiveStateTable.Columns.archive_id.name()).append(",")
                    .append(ArchiveStateTable.Columns.container_id.name()).append(")")
                    .append(")").toString());
            // If two old rows share an (archive_id, container_id) pair, the primary key makes the
            // whole INSERT fail. The failure is only logged and the old table is dropped anyway,
            // so none of its rows reach the new table.
            try {
                db.execSQL("INSERT INTO " + tempTable + " (" + j.join(columns) + ")"
                        + " SELECT " + j.join(oldColumns) + " FROM archive_state");
            } catch (final Exception e) {
                Timber.d(e);
            }
            db.execSQL("DROP TABLE archive_state");

            db.execSQL("ALTER TABLE " + tempTable + " RENAME TO archive_state");
        }

    }

    /**
     * Shared instance, read and written only inside blocks synchronized on
     * EntitlementDatabase.class.
     */
    private static EntitlementDatabase instance;
    /**
     * Raw handle used by the blocking methods; writes through it do not notify sqlbrite queries.
     */
    public final SQLiteDatabase database;
    /**
     * Wraps the same helper; updates, inserts and deletes made through it make queryObservable
     * queries on the affected table run again.
     */
    public final BriteDatabase briteDatabase;

    /**
     * Names threads "EntitlementDatabase #1", "EntitlementDatabase #2" and so on, so they can be
     * told apart in thread dumps.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "EntitlementDatabase #" + threadCounter.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Core and maximum size are both 1 with an unbounded LinkedBlockingQueue, so tasks run one at
     * a time in submission order on a single thread. The one-second keep-alive does not stop that
     * core thread, since core threads do not time out by default.
     */
    public static final Executor executor = new ThreadPoolExecutor(
            1, // initial pool size
            1, // max pool size
            1, // keep alive time
            TimeUnit.SECONDS, // keep alive time unit
            taskQueue,
            threadFactory);

    /**
     * defer builds the sqlbrite query per subscriber. createQuery runs it, and runs it again each
     * time the table is changed through briteDatabase, and mapToOne passes each one-row result to
     * the decoder's toSingle.
     */
    public <T> Observable<T> queryObservable(CursorDecoder<T> decoder, final String table, final String query,
                                             String... args) {
        return Observable.defer(() -> briteDatabase.createQuery(table, query, args).mapToOne(cursor -> decoder.toSingle((Cursor) cursor)));
    }

    /**
     * The update runs synchronously inside subscribe on the subscribing thread. The row count is
     * emitted and followed by completion, while an SQLException is logged and delivered as
     * onError.
     */
    public Observable<Integer> updateObservable(final String table, final ContentValues values,
                                                String whereClause, String... whereArgs) {
        return Observable.fromPublisher(s -> {
            try {
                s.onNext(briteDatabase.update(table, values, whereClause, whereArgs));
                s.onComplete();
            } catch (final SQLException sqlE) {
                Timber.e(sqlE);
                s.onError(sqlE);
            }
        });
    }

    /**
     * Updates first and inserts only when the update matched no rows. The emitted number is the
     * updated-row count, or after an insert the new row id narrowed to int. An SQLException is
     * logged and turned into an emitted 0 rather than an error.
     */
    public Observable<Integer> upsertObservable(final String table, final ContentValues values,
                                                String whereClause, String... whereArgs) {
        return Observable.defer(() -> {
            try {
                int result = briteDatabase.update(table, values, whereClause, whereArgs);
                if (result == 0) {
                    // Insert when update changes no rows
                    result = (int) briteDatabase.insert(table, values, SQLiteDatabase.CONFLICT_NONE);
                }
                return Observable.just(result);
            } catch (final SQLException sqlE) {
                Timber.d(sqlE);
                return Observable.just(0);
            }
        });
    }

    /**
     * Runs the delete when subscribed and emits the number of removed rows.
     */
    public Observable<Integer> delete(final String table, String whereClause, String... whereArgs) {
        // defer also turns an SQLException thrown by the delete into onError at subscription
        // instead of a throw at call time.
        return Observable.defer(() -> Observable.just(briteDatabase.delete(table, whereClause, whereArgs)));
    }

    /**
     * Runs arbitrary SQL through executeAndTrigger with args as bind values, then notifies queries
     * watching table; the table name is not checked against the statement. Emits 1 on success and
     * 0 after a logged SQLException.
     */
    public Observable<Integer> executeObservable(final String table, final String query,
                                                 String... args) {
        return Observable.defer(() -> {
            try {
                // Execute the statement, then notify observers of the table
                final BriteDatabase brite = this.briteDatabase;
                final Object[] bindArgs = args;
                final Set<String> tables = Collections.singleton(table);
                brite.executeAndTrigger(tables, query, bindArgs);
                return Observable.just(1);
            } catch (final SQLException sqlE) {
                Timber.d(sqlE);
                return Observable.just(0);
            }
        });
    }

    /**
     * Order matters. StorageCleaningService.migrateEntitlementDatabase runs before the database
     * file is resolved and opened, and getWritableDatabase runs onCreate or onUpgrade. sqlbrite
     * then wraps the same helper on the io scheduler, and prepareStatements needs the already open
     * database.
     */
    private EntitlementDatabase() {
        final NimApplication app = NimApplication.getInstance();
        StorageCleaningService.migrateEntitlementDatabase(app);
        // The absolute path from getDatabasePath is handed to the helper as its name, so it opens
        // exactly that file.
        final File dbFile = NimApplication.getInstance().getDatabasePath("entitlement.db");

        final EntitlementDatabaseHelper databaseHelper = new EntitlementDatabaseHelper(app, dbFile.getAbsolutePath());
        database = databaseHelper.getWritableDatabase();

        final SqlBrite.Builder builder = new SqlBrite.Builder();
        final SqlBrite sqlBrite = builder.build();

        Scheduler scheduler = Schedulers.io();
        briteDatabase = sqlBrite.wrapDatabaseHelper(databaseHelper, scheduler);
        prepareStatements();
        // Any archive still marked PROCESSING or DOWNLOADING when the instance is built is set to
        // MISSING, so work left in progress by an earlier run is not reported as ongoing. This
        // runs on every construction, including each resetInstance.
        database.execSQL("UPDATE archive_state"
                + " SET " + ArchiveStateTable.Columns.state.name() + "=" + ArchiveState.MISSING.value
                + " WHERE " + ArchiveStateTable.Columns.state.name() + "=" + ArchiveState.PROCESSING.value
                + " OR " + ArchiveStateTable.Columns.state.name() + "=" + ArchiveState.DOWNLOADING.value);
    }

    /**
     * Builds the instance on first call; the lock ensures that concurrent first calls construct
     * only one. That first call also does the open and any upgrade.
     */
    public static EntitlementDatabase getInstance() {
        synchronized (EntitlementDatabase.class) {
            if (instance == null) instance = new EntitlementDatabase();
            return instance;
        }
    }

    /**
     * Always builds a new instance and replaces the shared one. Callers still holding the previous
     * reference keep using it, and its database handle is not closed here.
     */
    public static void resetInstance() {
        synchronized (EntitlementDatabase.class) {
            instance = new EntitlementDatabase();
        }
    }


    /**
     * SQL compiled once into SQLiteStatement objects by prepareStatements and reused by the
     * methods that execute it.
     */
    private enum Statement {
        selectIssueCountByTitle("SELECT count(*) FROM issue WHERE " + IssueTable.Columns.title_id.name() + "=?"),
        deleteOrphanedTitles(
                "DELETE FROM title WHERE NOT EXISTS "
                        + "(SELECT 1 FROM issue i"
                        + " WHERE i." + IssueTable.Columns.title_id.name() + "=title."
                        + TitleTable.Columns._id.name() + ")"),
        countAutoDownloadTitles("SELECT COUNT(*) FROM title WHERE "
                + TitleTable.Columns.is_auto_download.name() + "=1");
        final String query;

        Statement(final String query) {
            this.query = query;
        }
    }

    /**
     * Holds one compiled statement per Statement constant, filled in the constructor. An
     * SQLiteStatement holds bind state, so a caller locks on the constant while using it, as
     * deleteOrphanedTitles does.
     */
    private final Map<Statement, SQLiteStatement> statements = new EnumMap<>(Statement.class);

    /**
     * Must run after database is open; a syntax error in any query throws from compileStatement
     * and so from the constructor.
     */
    private void prepareStatements() {
        Timber.d("Compiling prepared statements...");

        for (final Statement stmt : Statement.values()) {
            final SQLiteStatement prepared = database.compileStatement(stmt.query);
            this.statements.put(stmt, prepared);
        }

        Timber.d("Prepared statements compiled.");
    }

    /**
     * Updates, then inserts, by _id inside one transaction. The where clause is built by
     * concatenation, so _id 42 gives "_id=42", while ContentValues without _id gives "_id=null",
     * which matches no row, so an insert follows. CONFLICT_IGNORE on both calls skips a constraint
     * clash silently, and an SQLException is logged and the transaction rolled back.
     */
    public void upsertRow(ContentValues cv, String tableName) {
        database.beginTransaction();
        try {
            String where = "_id=" + cv.get("_id");
            if (database.updateWithOnConflict(tableName, cv, where, null, SQLiteDatabase.CONFLICT_IGNORE) == 0) {
                database.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
            database.setTransactionSuccessful();
        } catch (SQLException sqle) {
            Timber.d(sqle);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same update-then-insert pattern as upsertRow, fixed to the issue table and its _id column.
     */
    public void upsertIssue(ContentValues cv) {
        database.beginTransaction();
        try {
            String where = IssueTable.Columns._id.name() + "=" + cv.get(IssueTable.Columns._id.name());
            long result = database.updateWithOnConflict("issue", cv, where, null, SQLiteDatabase.CONFLICT_IGNORE);
            if (result == 0) {
                database.insertWithOnConflict("issue", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
            database.setTransactionSuccessful();
        } catch (SQLException sqle) {
            Timber.d(sqle);
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Returns the storage_location of the issue's content_status row. It gives "" when there is no
     * row or the query throws, and null when the stored column is NULL, since
     * SQLiteCursor.getString returns null for NULL.
     */
    public String getStorageLocation(String issueId) {
        Cursor cursor = null;
        String column = "";

        try {
            cursor = database.query("content_status",
                    new String[] { ContentStatusTable.Columns.storage_location.name() },
                    ContentStatusTable.Columns.container_id.name() + "=?",
                    new String[] { issueId },
                    null, null, null);

            if (cursor.moveToFirst()) {
                column = cursor.getString(cursor.getColumnIndex(ContentStatusTable.Columns.storage_location.name()));
            }
        } catch (Exception e) {
            Timber.e(e, "Could not get storage location for %s", issueId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return column;
    }

    /**
     * Updates existing rows only: when no content_status row has this containerId, nothing is
     * inserted and nothing reports it.
     */
    public void setStorageLocation(String containerId, String storageLocation) {
        ContentValues values = new ContentValues();
        values.put(ContentStatusTable.Columns.storage_location.name(), storageLocation);
        database.update("content_status", values,
                ContentStatusTable.Columns.container_id.name() + "=?",
                new String[] { containerId });
    }

    /**
     * The state argument is matched against content_status.storage_location, and the ids of
     * standalone articles whose status row has that value come back as a set, so duplicates
     * collapse. The WHERE on a content_status column drops articles without a status row, even
     * though the join is LEFT.
     */
    public HashSet<String> getStandaloneArticleIdsByState(String state) {
        HashSet<String> ids = new HashSet<>();
        Cursor cursor = null;

        try {
            String query = "SELECT "
                    + StandaloneArticleTable.Columns.saRiUuid
                    + " FROM standalone_article"
                    + " LEFT JOIN content_status"
                    + " ON " + StandaloneArticleTable.Columns.saRiUuid + "=" + ContentStatusTable.Columns.container_id
                    + " WHERE " + ContentStatusTable.Columns.storage_location + "==?";
            cursor = database.rawQuery(query, new String[] { state });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getString(cursor.getColumnIndex(StandaloneArticleTable.Columns.saRiUuid.name())));
                    } while (cursor.moveToNext());
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Same as getStandaloneArticleIdsByState, but for issues, returning the content_status
     * container_id values of issues stored at the given location.
     */
    public HashSet<String> getIssueIdsByState(String state) {
        HashSet<String> ids = new HashSet<>();
        Cursor cursor = null;

        try {
            String query = "SELECT "
                    + ContentStatusTable.Columns.container_id + " FROM issue"
                    + " LEFT JOIN content_status"
                    + " ON " + IssueTable.Columns._id + "=" + ContentStatusTable.Columns.container_id
                    + " WHERE " + ContentStatusTable.Columns.storage_location + "==?";
            cursor = database.rawQuery(query, new String[] { state });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getString(cursor.getColumnIndex(ContentStatusTable.Columns.container_id.name())));
                    } while (cursor.moveToNext());
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Deletes every title that no issue references and returns the count. The shared compiled
     * statement is guarded by a lock on its enum constant, so two threads never run it at once.
     */
    public int deleteOrphanedTitles() {
        synchronized (Statement.deleteOrphanedTitles) {
            return statements.get(Statement.deleteOrphanedTitles).executeUpdateDelete();

        }
    }

    /**
     * Saves titles and their latest issues in one transaction, stamping every saved title with the
     * same updated time. Each row is tried as an insert first; a result of 0 or less is taken as
     * an existing row, and the values are applied as an update by id. Any exception is logged and
     * the transaction rolled back, so a partial save never stays.
     */
    public void saveTitles(final Collection<? extends TitleJson> titles, boolean readyToDeleteOld) {
        try {
            database.beginTransaction();
            final long now = System.currentTimeMillis();
            for (final TitleJson titleJson : titles) {
                final ContentValues cv = titleJson.createTitleContentValues();
                cv.put(TitleTable.Columns.updated.name(), now);
                if (database.insertWithOnConflict("title", null, cv, SQLiteDatabase.CONFLICT_IGNORE) <= 0) {
                    final Long titleId = titleJson.getTitleId();
                    final String[] whereArgs = new String[] { Long.toString(titleId) };
                    database.updateWithOnConflict("title", cv, TitleTable.Columns._id + "=?", whereArgs,
                            SQLiteDatabase.CONFLICT_IGNORE);
                }

                // Save/Update issue's metadata.
                final ContentValues cvIssue = titleJson.createIssueContentValues();
                if (database.insertWithOnConflict("issue", null, cvIssue, SQLiteDatabase.CONFLICT_IGNORE) <= 0) {
                    final Long issueId = titleJson.getLatestIssueId();
                    final String[] whereArgs = new String[] { Long.toString(issueId) };
                    database.updateWithOnConflict("issue", cvIssue, IssueTable.Columns._id + "=?", whereArgs,
                            SQLiteDatabase.CONFLICT_IGNORE);
                }
            }

            // Every title saved above carries updated = now, so this deletes titles missing from
            // the batch. For example, saving titles 1 and 2 at now 5000 removes a title 3 last
            // updated at 4000. A title whose updated is NULL is kept, because NULL != now is not
            // true.
            if (readyToDeleteOld) {
                database.delete("title", TitleTable.Columns.updated + "!=" + now, null);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.d(e, "Error setting titles");
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Applies values to the selected titles in one transaction and returns the row count of that
     * first update. Setting auto-download also copies latest_issue_id into
     * latest_downloaded_issue_id for the same rows. Otherwise, a favorite value naming a
     * non-favorite state clears is_auto_download. An unknown favorite name makes
     * FavoritedState.valueOf throw, which rolls back and propagates.
     */
    public int updateTitle(final ContentValues values, final String selection, final String[] selectionArgs) {
        int rows;
        // Only an explicit true counts; a missing or false value goes to the favorite branch.
        final boolean issueAutoDownload = Boolean.TRUE.equals(values.getAsBoolean(IssueContract.Title.isAutoDownload));
        try {
            database.beginTransaction();
            rows = database.update("title", values, selection, selectionArgs);
            if (issueAutoDownload) {
                /**
                 * If this table has just been selected, then set this as the starting point for auto download
                 */
                database.execSQL("UPDATE title"
                        + " SET " + TitleTable.Columns.latest_downloaded_issue_id + "=" + TitleTable.Columns.latest_issue_id
                        + " WHERE " + selection, selectionArgs);
            } else {
                // check for auto download and favorite toggle in one statement
                final String favorite = values.getAsString(IssueContract.Title.favorite);
                if (favorite != null) {
                    // When the state is not a favorite, is_auto_download is cleared on the same
                    // selection, even if values set it to false in the first update.
                    final Title.FavoritedState f = Title.FavoritedState.valueOf(favorite);
                    // if the title is unfavorited, we unset auto download (unless we're setting it)
                    if (!f.isFavorite()) {
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put(TitleTable.Columns.is_auto_download.name(), false);
                        database.update("title", contentValues, selection, selectionArgs);
                    }
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return rows;
    }

    /**
     * Passes -1 as categoryId, which makes queryTitleJoin skip the category_title join.
     */
    public Cursor queryTitles(String[] projection, String selection, String[] selectionArgs, final String sortOrder) {
        return queryTitleJoin(-1, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Builds a title query joined to each title's latest issue, its download command and its
     * content status. categoryId -1 leaves out category_title; any other value only adds the join
     * to category_title, so any category filter must come in selection. The caller must close the
     * returned cursor.
     */
    public Cursor queryTitleJoin(final long categoryId, final String[] projection, final String selection,
                                 final String[] selectionArgs, final String sortOrder) {
        StringBuilder projectionBuilder = new StringBuilder();

        // _id and title_id are rewritten to title._id with aliases, since the joined tables also
        // carry columns of those names. For example, {"_id", "issue_name"} becomes "title._id AS
        // _id,issue_name". Commas go between columns but not after the last one.
        for (int i = 0; i < projection.length; i++) {
            final String col = projection[i];
            // alias as _id column name
            if (IssueTable.Columns._id.name().equals(col)) {
                projectionBuilder.append("title." + TitleTable.Columns._id + " AS _id");
            } else if (IssueTable.Columns.title_id.name().equals(col)) {
                projectionBuilder.append("title." + TitleTable.Columns._id + " AS title_id");
            } else {
                projectionBuilder.append(col);
            }

            if (i < projection.length - 1) {
                projectionBuilder.append(",");
            }
        }

        // An empty selection adds no WHERE and a null sortOrder adds no ORDER BY; selectionArgs
        // bind the ? placeholders in selection.
        final String queryWhere = TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
        final String order = sortOrder == null ? "" : " ORDER BY " + sortOrder;

        String tables;
        if (categoryId == -1) {
            tables = "title" +
                    " LEFT JOIN issue" +
                    " ON " + TitleTable.Columns.latest_issue_id + "=issue." + IssueTable.Columns._id +
                    " LEFT JOIN download_command" +
                    " ON title." + TitleTable.Columns.latest_issue_id + "="
                    + "download_command." + DownloadCommandTable.Columns.dc_container_id.name() +

                    " LEFT JOIN content_status" +
                    " ON issue." + IssueTable.Columns._id.name() + "="
                    + "content_status." + ContentStatusTable.Columns.container_id.name();
        } else {
            tables = "title " +
                    "LEFT JOIN category_title " +
                    "ON title._id=category_title.title_id " +
                    "LEFT JOIN issue " +
                    "ON title." + TitleTable.Columns.latest_issue_id + "=issue."
                    + IssueTable.Columns._id + " " +
                    "LEFT JOIN download_command ON title."
                    + TitleTable.Columns.latest_issue_id + "=download_command."
                    + DownloadCommandTable.Columns.dc_container_id.name() +
                    " LEFT JOIN content_status" +
                    " ON issue." + IssueTable.Columns._id.name() + "="
                    + "content_status." + ContentStatusTable.Columns.container_id.name();

        }
        final String queryString = "SELECT " + projectionBuilder.toString() + " FROM " + tables + queryWhere + order;
        return database.rawQuery(queryString, selectionArgs);
    }

    /**
     * Returns the ids of titles with is_auto_download = 1, decoded from the single-column cursor
     * by CursorDecoder.SIMPLE_LONG_DECODER.
     */
    public List<Long> getAutoDownloadTitleIds() {
        String query = "SELECT " + TitleTable.Columns._id + " FROM title WHERE " +
                TitleTable.Columns.is_auto_download.name() + "=1";
        Cursor cursor = database.rawQuery(query, null);
        return CursorDecoder.SIMPLE_LONG_DECODER.toList(cursor);
    }

    /**
     * Maps each saved page of the given container, keyed by page index plus orientation, to its
     * scroll position. An SQLiteException is logged at info level and whatever was read so far is
     * returned, which is empty when nothing was.
     */
    public Map<PageIndex, Float> getPageStates(final String id) {
        final Map<PageIndex, Float> pageEntries = new HashMap<>();
        Cursor cursor = null;
        try {
            String [] projection = new String[] { PageStateTable.Columns.page_index.name(), PageStateTable.Columns.orientation.name(), PageStateTable.Columns.scroll_position.name()};
            cursor = database.query("page_state", projection,
                    PageStateTable.Columns.container_id.name() + "=?",
                    new String[] { id },
                    null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    PageIndex index = PageIndex.of(cursor.getInt(cursor.getColumnIndex(PageStateTable.Columns.page_index.name())),
                            PageStack.Orientation.fromOsValue(cursor.getInt(cursor.getColumnIndex(PageStateTable.Columns.orientation.name()))));
                    pageEntries.put(index, cursor.getFloat(cursor.getColumnIndex(PageStateTable.Columns.scroll_position.name())));
                } while(cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            Timber.i(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pageEntries;
    }

    /**
     * Queries issues inner-joined to their titles, with content status and download command
     * left-joined, so issues whose title is missing are excluded. The caller must close the
     * cursor.
     */
    public Cursor queryIssues(final String[] projection, final String selection, final String[] selectionArgs,
                              final String sortOrder) {
        StrictMode.noteSlowCall(logTag);

        // Copies the projection so the caller's array is left untouched, then replaces a plain
        // "_id" with issue._id AS _id. title and download_command also have an _id column, so the
        // bare name would be ambiguous.
        String[] projectionWithId = Arrays.copyOf(projection, projection.length);
        for (int i = 0; i < projectionWithId.length; i++) {
            if ("_id".equals(projectionWithId[i])) {
                projectionWithId[i] = "issue._id AS _id";
            }
        }

        String tables = "issue INNER JOIN title ON issue." + IssueTable.Columns.title_id + "=title."
                + TitleTable.Columns._id + " " +
                "LEFT JOIN content_status ON issue." + IssueTable.Columns._id.name() + "=content_status."
                + ContentStatusTable.Columns.container_id.name() + " " +
                "LEFT JOIN download_command ON issue."
                + IssueTable.Columns._id.name() + "=download_command."
                + DownloadCommandTable.Columns.dc_container_id.name();
        return database.query(tables, projectionWithId, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Plain single-table query; noteSlowCall reports it to StrictMode when custom slow-call
     * detection is enabled on the calling thread.
     */
    public Cursor queryTable(final String tableName, final String[] projection, final String selection,
                             final String[] selectionArgs, final String sortOrder) {
        StrictMode.noteSlowCall(logTag);
        return database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns count(*) for the table and filter, or 0 when the query throws SQLiteException or
     * returns no row.
     */
    public int countRows(final String tableName, String where, String[] whereArgs) {
        Cursor cursor = null;
        int result = 0;
        try {
            cursor = database.query(tableName, new String[] { "count(*)" }, where, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (SQLiteException e) {
            Timber.i(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Static variant that works on getInstance(): it selects issues of titles belonging to
     * categoryId, with content status and download command left-joined. _id and title_id are
     * aliased as in queryTitleJoin but taken from issue, the latter named
     * IssueContract.Issue.titleId. For categoryId 5 and selection "read=0", the filter becomes
     * (category_title.category_id=5) AND (read=0).
     */
    public static Cursor queryIssuesByCategory(final long categoryId, final String[] fields, final String selection, final String[] args,
                                               final String sort) {
        StrictMode.noteSlowCall(logTag);
        StringBuilder projection = new StringBuilder();

        for (String field : fields) {
            // alias as _id column name
            if (IssueTable.Columns._id.name().equals(field)) {
                projection.append("issue." + IssueTable.Columns._id + " AS _id");
            } else if (IssueTable.Columns.title_id.name().equals(field)) {
                projection.append("issue." + IssueTable.Columns.title_id + " AS " + IssueContract.Issue.titleId);
            } else {
                projection.append(field);
            }

            projection.append(",");
        }

        // Removes the comma appended after the last field; with an empty fields array there is no
        // comma, and deleteCharAt(-1) throws StringIndexOutOfBoundsException.
        projection.deleteCharAt(projection.length() - 1);

        String queryWhere = "category_title.category_id=" + categoryId;

        if (selection != null) {
            queryWhere = "(" + queryWhere + ") AND (" + selection + ")";
        }
        final String order = sort == null ? "" : " ORDER BY " + sort;
        final String query = "SELECT " + projection.toString() + " FROM issue INNER JOIN title ON issue."
                + IssueTable.Columns.title_id + "=title."
                + TitleTable.Columns._id + " INNER JOIN category_title" +
                " ON title." + TitleTable.Columns._id + "=category_title" +
                ".title_id" + " LEFT JOIN download_command ON issue." + IssueTable.Columns._id + "=" +
                "download_command." + DownloadCommandTable.Columns.dc_container_id
                + " LEFT JOIN content_status ON issue"
                + "." + IssueTable.Columns._id + "=content_status."
                + ContentStatusTable.Columns.container_id + " WHERE " + queryWhere + order;
        return getInstance().database.rawQuery(query, args);
    }

    /**
     * Deletes every download_command row in one transaction; if the delete throws, the transaction
     * is rolled back and the exception propagates.
     */
    public void deleteDownloadCommands() {
        try {
            database.beginTransaction();
            database.delete("download_command", null, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Finds issues whose title_id has no matching title and returns each as a pair of issue id and
     * storage location, with "" in place of null. Because the result is a set, equal pairs
     * collapse.
     */
    public HashSet<Pair<String, String>> getIssueStorageLocations() {
        HashSet<Pair<String, String>> storageLocationIds = new HashSet<>();
        Cursor cursor = null;

        try {
            String query = "SELECT " + IssueTable.Columns._id
                    + "," + ContentStatusTable.Columns.storage_location
                    + " FROM issue"
                    + " LEFT JOIN content_status"
                    + " ON " + IssueTable.Columns._id + "=" + ContentStatusTable.Columns.container_id
                    + " WHERE " + IssueTable.Columns.title_id
                    + " NOT IN (SELECT " + TitleTable.Columns._id
                    + " FROM title)";
            cursor = database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String issueId = DbUtil.getString(cursor, IssueTable.Columns._id.name());
                        String storageLoc = DbUtil.getString(cursor, ContentStatusTable.Columns.storage_location.name());
                        storageLocationIds.add(new Pair<>(
                                issueId == null ? "" : issueId,
                                storageLoc == null ? "" : storageLoc));
                    } while (cursor.moveToNext());
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return storageLocationIds;
    }

}
