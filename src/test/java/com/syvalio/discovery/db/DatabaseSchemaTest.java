package com.syvalio.discovery.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.TitleTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * entitlement.db and nim_discovery.db get their schemas on a fresh install, and entitlement.db
 * reaches the same schema by upgrading. NimApplication.onCreate may already have opened the
 * databases, so each test closes and deletes the file before it opens it again. Paths come from
 * NimApplication.getInstance(), the application the databases use (it keeps the first instance
 * created, which outlives a single test).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {

    private static final Set<String> ENTITLEMENT_TABLES = new HashSet<>(Arrays.asList("title", "issue", "category",
            "category_title", "archive_state", "download_command", "content_status", "page_state",
            "collection_channel_link", "collection_channel", "collection", "collection_item", "standalone_article"));

    private final NimApplication app = NimApplication.getInstance();
    private final File entitlementFile = app.getDatabasePath("entitlement.db");

    @Test
    public void freshInstallCreatesEveryEntitlementTable() {
        final Map<String, Set<String>> schema = schemaOf(reopenEntitlementDatabase(null));

        assertEquals(ENTITLEMENT_TABLES, schema.keySet());
        assertEquals(names(IssueTable.Columns.values()), namesOf(schema.get("issue")));
        assertEquals(names(ArchiveStateTable.Columns.values()), namesOf(schema.get("archive_state")));
        assertEquals(new HashSet<>(Arrays.asList("category_id INTEGER", "title_id INTEGER")), schema.get("category_title"));
    }

    /**
     * Versions 1 to 6 kept title and issue under older column names (title_id, issue_id, name, ...)
     * that the Table classes cannot lay out, so this schema check starts at version 7: title and issue
     * as the version-6 step creates them, and archive_state as the version-3 step rebuilt it (keyed
     * by archive_id and container_id). download_command, category and the later tables did not
     * exist yet.
     */
    @Test
    public void upgradeFromVersion7ReachesTheFreshSchema() {
        final Map<String, Set<String>> fresh = schemaOf(reopenEntitlementDatabase(null));
        // The version-13 step divides by the disk size, which Robolectric reports as 0 unless told.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);

        final SQLiteDatabase upgraded = reopenEntitlementDatabase(old -> {
            new TitleTable().a(old, 7);
            new IssueTable().a(old, 7);
            new ArchiveStateTable().a(old, 11);
            final ContentValues title = new ContentValues();
            title.put("_id", 1);
            title.put("title_name", "A title");
            old.insertOrThrow("title", null, title);
            final ContentValues issue = new ContentValues();
            issue.put("_id", "issue-1");
            issue.put("title_id", 1);
            issue.put("state", "COMPLETE");
            old.insertOrThrow("issue", null, issue);
            old.setVersion(7);
        });

        assertEquals(25, upgraded.getVersion());
        assertEquals(fresh, schemaOf(upgraded));
        // The issue keeps its catalogue row, and its state moved into content_status.
        assertEquals("A title", stringOf(upgraded, "SELECT title_name FROM title WHERE _id=1"));
        assertEquals("1", stringOf(upgraded, "SELECT title_id FROM issue WHERE _id='issue-1'"));
        assertEquals("COMPLETE", stringOf(upgraded, "SELECT state FROM content_status WHERE container_id='issue-1'"));
    }

    /**
     * Version 3 still used the old column names, so its tables are written with plain SQL.
     * issue-1 has an archive row without a digest, issue-2 a complete one.
     */
    @Test
    public void upgradeFromVersion3MarksAnIssueWithAnIncompleteArchiveGone() {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);

        final SQLiteDatabase upgraded = reopenEntitlementDatabase(old -> {
            old.execSQL("CREATE TABLE title (title_id INTEGER, name TEXT, image_resource_base TEXT,"
                    + " opened INTEGER, is_auto_download INTEGER)");
            old.execSQL("CREATE TABLE issue (issue_id TEXT, title_id INTEGER, name TEXT, description TEXT,"
                    + " preview_prefix TEXT, thumbnail_prefix TEXT, cover_date TEXT, cover_sort_date INTEGER,"
                    + " last_opened_date INTEGER, read INTEGER, downloaded_size INTEGER, created INTEGER,"
                    + " updated INTEGER, state TEXT, user_page_group INTEGER, user_child_page INTEGER,"
                    + " download_root TEXT, lastPageViewed INTEGER DEFAULT 0)");
            old.execSQL("CREATE TABLE archive_state (id TEXT, issue_id TEXT, state INTEGER DEFAULT 0,"
                    + " download_date INTEGER, uri TEXT, compressed_size INTEGER DEFAULT 0,"
                    + " exploded_size INTEGER DEFAULT 0, digest TEXT, digest_alg TEXT,"
                    + " prefetch INTEGER DEFAULT 0, bundle INTEGER DEFAULT 0, last_touched INTEGER)");
            old.execSQL("INSERT INTO title (title_id, name, is_auto_download) VALUES (1, 'A title', 0)");
            old.execSQL("INSERT INTO issue (issue_id, title_id, name, state) VALUES ('issue-1', 1, 'One', 'COMPLETE')");
            old.execSQL("INSERT INTO issue (issue_id, title_id, name, state) VALUES ('issue-2', 1, 'Two', 'COMPLETE')");
            old.execSQL("INSERT INTO archive_state (id, issue_id, uri, digest_alg) VALUES ('a-1', 'issue-1', 'http://x/a-1', 'SHA-1')");
            old.execSQL("INSERT INTO archive_state (id, issue_id, uri, digest, digest_alg) VALUES ('a-2', 'issue-2', 'http://x/a-2', 'ab12', 'SHA-1')");
            old.setVersion(3);
        });

        assertEquals(25, upgraded.getVersion());
        assertEquals("GONE", stringOf(upgraded, "SELECT state FROM content_status WHERE container_id='issue-1'"));
        assertEquals("COMPLETE", stringOf(upgraded, "SELECT state FROM content_status WHERE container_id='issue-2'"));
    }

    @Test
    public void freshInstallCreatesTheMetricsTables() {
        SQLiteDatabase.deleteDatabase(app.getDatabasePath("nim_discovery.db"));
        final SQLiteDatabase db = new DiscoveryDatabase.DiscoveryDatabaseHelper(app, "nim_discovery.db",
                DiscoveryDatabase.CURRENT_VERSION.value).getWritableDatabase();
        // The constructor compiles every statement against the new tables.
        new MetricsDatabase(db);

        final Map<String, Set<String>> schema = schemaOf(db);
        assertEquals(new HashSet<>(Arrays.asList("user_event", "counted_event", "duration_event")), schema.keySet());
        assertEquals(names(MetricsDatabase.UserEvent.values()), namesOf(schema.get("user_event")));
        assertEquals(new HashSet<>(Arrays.asList("event", "label", "count")), namesOf(schema.get("counted_event")));
        assertEquals(new HashSet<>(Arrays.asList("event", "duration")), namesOf(schema.get("duration_event")));
        db.close();
    }

    private interface OldDatabase {
        void build(SQLiteDatabase db);
    }

    /**
     * Closes the database onCreate opened, deletes the file, optionally writes an old one in its
     * place, and opens it again through EntitlementDatabase, which creates or upgrades it.
     */
    private SQLiteDatabase reopenEntitlementDatabase(final OldDatabase oldDatabase) {
        EntitlementDatabase.getInstance().database.close();
        SQLiteDatabase.deleteDatabase(entitlementFile);
        if (oldDatabase != null) {
            final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(entitlementFile, null);
            oldDatabase.build(old);
            old.close();
        }
        EntitlementDatabase.resetInstance();
        return EntitlementDatabase.getInstance().database;
    }

    /**
     * Every table with its columns as "name TYPE", from PRAGMA table_info.
     */
    private static Map<String, Set<String>> schemaOf(final SQLiteDatabase db) {
        final Map<String, Set<String>> schema = new TreeMap<>();
        final Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name NOT IN ('android_metadata','sqlite_sequence')", null);
        while (tables.moveToNext()) {
            final Set<String> columns = new TreeSet<>();
            final Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null);
            while (info.moveToNext()) {
                columns.add(info.getString(info.getColumnIndexOrThrow("name")) + " "
                        + info.getString(info.getColumnIndexOrThrow("type")));
            }
            info.close();
            schema.put(tables.getString(0), columns);
        }
        tables.close();
        return schema;
    }

    private static Set<String> namesOf(final Set<String> columns) {
        final Set<String> names = new HashSet<>();
        for (final String column : columns) {
            names.add(column.split(" ")[0]);
        }
        return names;
    }

    private static Set<String> names(final Enum<?>[] columns) {
        final Set<String> names = new HashSet<>();
        for (final Enum<?> column : columns) {
            names.add(column.name());
        }
        return names;
    }

    private static String stringOf(final SQLiteDatabase db, final String query) {
        final Cursor cursor = db.rawQuery(query, null);
        assertTrue(cursor.moveToFirst());
        final String value = cursor.getString(0);
        cursor.close();
        return value;
    }
}
