/*
 * Holds one lazily created, process-wide writable handle to "nim_discovery.db" and shares it with
 * a MetricsDatabase. Opening goes through a SQLiteOpenHelper, which calls onCreate for a new file
 * or onUpgrade when the stored version differs from CURRENT_VERSION. onUpgrade maps the old number
 * to a DBVersion and runs exactly one switch branch. A branch may create event tables, drop legacy
 * tables, copy the legacy properties table into Property, or lower the storage soft cap. finalize
 * closes the handle if it is still open.
 */
package com.syvalio.discovery.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.db.tables.CountedEvent;
import com.syvalio.discovery.db.tables.DurationEvent;
import com.syvalio.discovery.metrics.UserAction;

/**
 * Wrapper around {@link SQLiteOpenHelper} that holds the Discovery database and its {@link MetricsDatabase}.
 */
public class DiscoveryDatabase
{
    private final SQLiteDatabase database;
    private final MetricsDatabase metrics;
    private static DiscoveryDatabase instance;

    /**
     * Several names share a number: 1 KITTY_HAWK, 2 APOLLO, 3 APOLLO_22, 4 BALLPOINT to DRAFTSMAN,
     * 5 ENGRAVER to LETTERPRESS, 6 QUILL, 7 STYLUS.
     */
    public enum DBVersion
    {
        UNKNOWN(-1),
        KITTY_HAWK(1),
        APOLLO(KITTY_HAWK.value+1),
        APOLLO_22(APOLLO.value+1),
        BALLPOINT(APOLLO_22.value+1),
        CRAYON(BALLPOINT.value),
        DRAFTSMAN(CRAYON.value),
        ENGRAVER(DRAFTSMAN.value+1),
        FOUNTAIN_PEN(ENGRAVER.value),
        GREASE_PENCIL(FOUNTAIN_PEN.value),
        HIGHLIGHTER(GREASE_PENCIL.value),
        INKPOT(HIGHLIGHTER.value),
        JOURNAL(INKPOT.value),
        LETTERPRESS(JOURNAL.value),
        QUILL(LETTERPRESS.value+1),
        STYLUS(QUILL.value+1);

        public final int value;
        DBVersion(int value)
        {
            this.value = value;
        }

        /**
         * Linear search that returns the first declared match, so 4 maps to BALLPOINT and 5 to
         * ENGRAVER. Numbers not listed, such as 0 or 8, give UNKNOWN.
         */
        public static DBVersion fromValue(int value) {
            for (DBVersion version : DBVersion.values())
            {
                if (version.value == value)
                {
                    return version;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Its value, 7, is the schema version handed to the helper, so raising it is what triggers
     * onUpgrade on existing installs.
     */
    public static final DBVersion CURRENT_VERSION = DBVersion.STYLUS;

    private DiscoveryDatabase(Context context)
    {
        synchronized(this)
        {
            Log.d("NIM DiscoveryDatabase", "Getting database handle!");
            DiscoveryDatabaseHelper helper = new DiscoveryDatabaseHelper(context, "nim_discovery.db", CURRENT_VERSION.value);
            // getWritableDatabase runs onCreate or onUpgrade here, on the calling thread, before
            // metrics is built.
            database = helper.getWritableDatabase();
            metrics = new MetricsDatabase(database);
        }
    }

    /**
     * The class lock makes concurrent first calls build only one instance; it uses the application
     * context.
     */
    public static DiscoveryDatabase getInstance()
    {
        synchronized(DiscoveryDatabase.class)
        {
            if(instance == null)
            {
                instance = new DiscoveryDatabase(NimApplication.getInstance());
            }
            return instance;
        }
    }

    public static MetricsDatabase getMetrics()
    {
        return getInstance().metrics;
    }

    protected static class DiscoveryDatabaseHelper extends SQLiteOpenHelper
    {
        public DiscoveryDatabaseHelper(Context context, String name, int version)
        {
            // The null factory gives the platform's default cursors.
            super(context, name, null, version);
        }

        // Called when no database exists in disk and the helper class needs
        // to create a new one.
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createUserEventTable(db);
            createCountedEventTable(db);
            createDurationEventTable(db);

            Log.i("NIM DiscoveryDatabase", "Created Discovery database!  Path: " + db.getPath());
        }

        // Called when there is a database version mismatch meaning that
        // the version of the database on disk needs to be upgraded to
        // the current version.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.i("NIM DiscoveryDatabase", String.format("))%n))%n)) Upgrading DB from %s to %s%n))%n))", DBVersion.fromValue(oldVersion), DBVersion.fromValue(newVersion)));

            // Only the branch for the old version runs, with no fall-through between groups, so
            // each branch must hold every step that version needs to reach the current schema.
            switch(DBVersion.fromValue(oldVersion))
            {
                case KITTY_HAWK:
                    createUserEventTable(db);
                    db.execSQL("DROP TABLE new_issue_check");
                    addRatingAndEvents(db);
                    dropArtifactsTable(db);
                    break;
                case APOLLO:
                    addRatingAndEvents(db);
                    migrateProperties(db);
                    dropArtifactsTable(db);
                    break;
                case APOLLO_22:
                    migrateProperties(db);
                    dropArtifactsTable(db);
                    break;
                // Reached through BALLPOINT, because fromValue(4) never returns CRAYON or
                // DRAFTSMAN.
                case BALLPOINT:
                case CRAYON:
                case DRAFTSMAN:
                    dropArtifactsTable(db);
                    break;
                // Reached through ENGRAVER, because fromValue(5) returns the first constant with
                // value 5.
                case ENGRAVER:
                case FOUNTAIN_PEN:
                case GREASE_PENCIL:
                case HIGHLIGHTER:
                case INKPOT:
                case JOURNAL:
                case LETTERPRESS:
                    try
                    {
                        // allActionNames() is appended to the SQL as is, so it must produce a
                        // parenthesised list such as ('A','B'); rows with any other event_type are
                        // deleted.
                        db.execSQL("delete from user_event where event_type not in " + UserAction.allActionNames());
                    }
                    catch (SQLException e)
                    {
                        Log.w("NIM DiscoveryDatabase", "Exception while dropping table artifacts: " + e.getMessage(), e);
                    }
                    reduceStorageSoftCap();
                    break;
                case QUILL:
                    reduceStorageSoftCap();
                    break;
                // Old numbers missing from the enum map to UNKNOWN and end up here, leaving the
                // schema unchanged.
                default:
                    Log.e("NIM DiscoveryDatabase", String.format("Invalid database upgrade specified: %d --> %d", oldVersion, newVersion));
                    break;
            }
        }

        /**
         * Besides creating the two event tables, sets APP_RATING_NEEDED so that upgraded users are
         * asked for a rating.
         */
        private static void addRatingAndEvents(SQLiteDatabase db)
        {
            createCountedEventTable(db);
            createDurationEventTable(db);
            Property.APP_RATING_NEEDED.putBoolean(NimApplication.getInstance(), true);
        }

        /**
         * Copies each key/value row of the legacy properties table into the matching Property,
         * using that property's type, then drops the table.
         */
        private static void migrateProperties(SQLiteDatabase db)
        {
            Cursor cursor = db.rawQuery("select * from properties", null);
            if (cursor != null && cursor.moveToFirst())
            {
                int keyIndex = cursor.getColumnIndex("key");
                int valueIndex = cursor.getColumnIndex("value");
                while (!cursor.isAfterLast())
                {
                    String key = cursor.getString(keyIndex);
                    String value = cursor.getString(valueIndex);
                    try
                    {
                        // valueOf throws IllegalArgumentException for a name not in Property, and
                        // NullPointerException for a null key; both are logged below and that row
                        // is skipped.
                        Property property = Property.valueOf(key);
                        switch (property)
                        {
                            case APP_RATING_MARK:
                            case STORAGE_SOFT_CAP:
                            case USER_ID:
                                try
                                {
                                    // A null or empty value is stored as 0; a non-numeric one is
                                    // logged and not stored.
                                    if (value != null && value.length() > 0)
                                    {
                                        property.putLong(NimApplication.getInstance(), Long.valueOf(value));
                                    }
                                    else
                                    {
                                        property.putLong(NimApplication.getInstance(), 0);
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    Log.e("NIM DiscoveryDatabase", "Error while formatting " + key + "'s value: " + e, e);
                                }
                                break;
                            case APP_RATING_NEEDED:
                                if (value != null && value.length() > 0)
                                {
                                    // Boolean.valueOf gives true only for "true", in any letter
                                    // case; everything else becomes false.
                                    property.putBoolean(NimApplication.getInstance(), Boolean.valueOf(value));
                                }
                                else
                                {
                                    property.putBoolean(NimApplication.getInstance(), false);
                                }
                                break;
                            case DEVICE_UUID:
                            case EVENT_AUTH_TOKEN:
                            case ISSUE_SORTER_KEY:
                            case ISSUE_SORTER_KEY_DOWNLOADED:
                            case STORE_AUTH_TOKEN:
                            case USERNAME:
                                if (value != null && value.length() > 0)
                                {
                                    property.putString(NimApplication.getInstance(), value);
                                }
                                else
                                {
                                    property.putString(NimApplication.getInstance(), "");
                                }
                                break;
                            // Any other Property that exists is copied as a string.
                            default:
                                Log.w("NIM DiscoveryDatabase", "Unknown Property key (\"" + key + "\"");
                                property.putString(NimApplication.getInstance(), value);
                                break;
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.e("NIM DiscoveryDatabase", "key=" + key + ": " + e.getMessage(), e);
                    }
                    catch (NullPointerException e)
                    {
                        Log.e("NIM DiscoveryDatabase", "key=" + key + ": " + e.getMessage(), e);
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            }
            try
            {
                // Runs even when the cursor was null or empty, so the legacy table is removed in
                // every case.
                db.execSQL("DROP TABLE properties");
            }
            catch (SQLException e)
            {
                Log.w("NIM DiscoveryDatabase", "Exception while dropping table properties: " + e.getMessage(), e);
            }
        }

        /**
         * A failure, such as the table not existing, is only logged, so the rest of the upgrade
         * still runs.
         */
        private static void dropArtifactsTable(SQLiteDatabase db)
        {
            try
            {
                db.execSQL("DROP TABLE artifacts");
            }
            catch (SQLException e)
            {
                Log.w("NIM DiscoveryDatabase", "Exception while dropping table artifacts: " + e.getMessage(), e);
            }
        }

        /**
         * Reduce the storage soft cap by 100 MB.
         */
        private static void reduceStorageSoftCap()
        {
            // 104857600 is 100 × 1024 × 1024. For example, a 524288000 cap becomes 419430400, and
            // a cap below 100 MiB becomes negative.
            long storageSoftCap = Property.STORAGE_SOFT_CAP.getLongDefault(NimApplication.getInstance()) - 104857600L;
            Property.STORAGE_SOFT_CAP.putLong(NimApplication.getInstance(), storageSoftCap);
        }

        private static void createUserEventTable(SQLiteDatabase db)
        {
            // Builds one column definition per UserEvent constant: its name, then its create text,
            // each followed by a comma. With two columns "a X" and "b Y" the statement is "CREATE
            // TABLE user_event (a X,b Y)" once the trailing comma is removed.
            StringBuilder sql = new StringBuilder("CREATE TABLE user_event (");

            for (MetricsDatabase.UserEvent column : MetricsDatabase.UserEvent.values())
            {
                sql.append(column.name() + " " + column.create);
                sql.append(",");
            }
            sql.deleteCharAt(sql.length() - 1);
            sql.append(")");

            db.execSQL(sql.toString());
        }

        private static void createCountedEventTable(SQLiteDatabase db)
        {
            new CountedEvent().createTable(db, 0);
        }

        private static void createDurationEventTable(SQLiteDatabase db)
        {
            new DurationEvent().createTable(db, 0);
        }

    }

    @Override
    protected void finalize() throws Throwable
    {
        // Closes the shared handle only if the object is finalized, which does not happen while
        // the static instance still refers to it.
        if(database != null && database.isOpen())
        {
            Log.w("NIM DiscoveryDatabase", "Closing database in finalization!");
            if(database.isOpen())
            {
                database.close();
            }
        }
        super.finalize();
    }
}
