/*
 * Stores raw user events in user_event and keeps running totals in counted_event and
 * duration_event. Every Statement is compiled once in the constructor into an EnumMap. Because a
 * compiled statement holds its bindings between calls, each use binds and runs it while holding a
 * lock on its enum constant. recordEvent inserts the raw row and then, according to the action's
 * metric type, adds to a per-action counter or a per-action-and-label count. For timed actions it
 * also starts a timer or adds the elapsed time. Each total follows the same pattern: an update
 * that adds to the existing row, then an insert when the update matched nothing. deleteEvents and
 * getEventCount work on the raw rows only.
 */
package com.syvalio.discovery.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.syvalio.discovery.db.tables.DurationEvent;
import com.syvalio.discovery.metrics.Event;
import com.syvalio.discovery.metrics.TimedEvents;
import com.syvalio.discovery.metrics.UserAction;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class MetricsDatabase {
    // Columns of the user_event table with their SQL definitions.
    public enum UserEvent {
        /**
         * Constant names double as column names; deleteEvents appends event_id by its name.
         */
        event_id("INTEGER PRIMARY KEY AUTOINCREMENT"),
        timestamp("INTEGER NOT NULL"),
        event_type("TEXT NOT NULL"),
        label("TEXT NOT NULL DEFAULT ''"),
        scalar("INTEGER DEFAULT 0"),
        ext_one("INTEGER DEFAULT 0"),
        ext_two("INTEGER DEFAULT 0"),
        ext_text("TEXT"),
        orientation("INTEGER NOT NULL DEFAULT 0");

        /**
         * SQL type and constraints for the column.
         */
        final String create;

        UserEvent(String create) {
            this.create = create;
        }
    }

    // Statements compiled once when the database is opened.
    private enum Statement {
        /**
         * Placeholder order here matches the bind indexes used in recordEvent.
         */
        insertEvent("INSERT INTO user_event (timestamp, event_type, label, scalar, ext_one, ext_two, ext_text, orientation) VALUES (?,?,?,?,?,?,?,?)"),
        countEvents("SELECT count(*) FROM user_event"),
        insertLabelCount("INSERT INTO counted_event (event, label, count) VALUES (?, ?, 1)"),
        /**
         * Adds 1 to the count of one event and label pair. It matches no row when the pair is new,
         * which tells the caller to run insertLabelCount, starting at 1.
         */
        updateLabelCount("UPDATE counted_event SET count = ((SELECT count FROM counted_event WHERE event=? AND label=?)+1) WHERE event=? AND label=?"),
        insertCounterCount("INSERT INTO counted_event (event, count) VALUES (?, ?)"),
        /**
         * Adds the bound amount to an event's total; an amount of 0 leaves an existing total
         * unchanged.
         */
        updateCounterCount("UPDATE counted_event SET count = ((SELECT count FROM counted_event WHERE event=?) + ?) WHERE event=?"),
        insertDurationCount("INSERT INTO duration_event (" + DurationEvent.Columns.event + "," + DurationEvent.Columns.duration + ") VALUES (?,?)"),
        updateDurationCount("UPDATE duration_event SET " + DurationEvent.Columns.duration + " = ((SELECT duration FROM duration_event WHERE event=?) + ?) WHERE event=?");

        final String query;

        Statement(String query) {
            this.query = query;
        }
    }

    // Decodes user_event rows into Events
    public static CursorDecoder<Event> eventDecoder = new CursorDecoder<Event>() {
        @Override
        public Event oneFromCursor(Cursor cursor) {
            return Event.fromCursor(cursor);
        }
    };

    public final SQLiteDatabase database;
    /**
     * Filled by prepareStatements, and each entry is reused for the object's lifetime.
     */
    private final Map<Statement, SQLiteStatement> statements = new EnumMap<>(Statement.class);

    /**
     * The constructor compiles all statements, so every map lookup below finds one.
     */
    MetricsDatabase(SQLiteDatabase database) {
        synchronized (this) {
            this.database = database;
            prepareStatements();
        }
    }

    public final long recordEvent(long timestamp, String type,
                                  String label, String extText,
                                  long orientation) {
        long result;
        // The enum constant is the lock, so callers on different threads cannot overwrite each
        // other's bindings before executeInsert runs.
        synchronized (Statement.insertEvent) {
            SQLiteStatement s = statements.get(Statement.insertEvent);
            s.bindLong(1, timestamp);
            s.bindString(2, type);
            s.bindString(3, label);
            // scalar, ext_one and ext_two are always written as 0 here.
            s.bindLong(4, 0);
            s.bindLong(5, 0);
            s.bindLong(6, 0);
            // Android's bindString rejects null, so type, label and extText must all be non-null.
            s.bindString(7, extText);
            s.bindLong(8, orientation);
            result = s.executeInsert();
        }

        // Throws if type is not a UserAction name. The raw row is already inserted at that point,
        // but no totals change.
        UserAction action = UserAction.valueOf(type);

        // Update the counting metrics according to the action's metric type
        switch (action.metricType) {
            // For example, the first SIMPLE event finds no row and inserts count 1, and the second
            // makes it 2. COUNTER passes 0, so it only creates the row at 0 or leaves it as it is.
            case SIMPLE:
            case DEVICE_INFO:
                updateCounter(action, 1);
                break;
            case COUNTER:
                updateCounter(action, 0);
                break;
            case LABEL_EVENT:
            case TITLE_EVENT:
            case ISSUE_EVENT:
            case ISSUE_AUTH_EVENT:
            case PAGE_EVENT:
            case DOWNLOAD_EVENT:
            case ITEM_EVENT:
                // insertLabelCount is used only inside this block, so the update-then-insert pair
                // cannot interleave with another call to the same pair.
                synchronized (Statement.updateLabelCount) {
                    try {
                        SQLiteStatement s = statements.get(Statement.updateLabelCount);
                        s.bindString(1, action.name());
                        s.bindString(2, label);
                        s.bindString(3, action.name());
                        s.bindString(4, label);
                        int updateCount = s.executeUpdateDelete();
                        if (updateCount == 0) {
                            SQLiteStatement si = statements.get(Statement.insertLabelCount);
                            si.bindString(1, action.name());
                            si.bindString(2, label);
                            si.executeInsert();
                            Timber.d("COUNTED: I %25s : %s", action.name(), label);
                        } else {
                            Timber.d("COUNTED: %d %25s : %s", updateCount, action.name(), label);
                        }
                    } catch (SQLiteException e) {
                        Timber.d(e);
                    }
                }
                break;
        }

        // TimedEvents records the start time here, and the matching end computes the duration. The
        // duration is added to the action's total in duration_event and logged as milliseconds.
        if (TimedEvents.isTimerStart(action)) {
            TimedEvents.startTimer(action, timestamp);
        }

        if (TimedEvents.isTimerEnd(action)) {
            long duration = TimedEvents.stopTimer(action, timestamp);
            synchronized (Statement.updateDurationCount) {
                try {
                    SQLiteStatement s = statements.get(Statement.updateDurationCount);
                    s.bindString(1, action.name());
                    s.bindLong(2, duration);
                    s.bindString(3, action.name());
                    int updateCount = s.executeUpdateDelete();
                    if (updateCount == 0) {
                        SQLiteStatement si = statements.get(Statement.insertDurationCount);
                        si.bindString(1, action.name());
                        si.bindLong(2, duration);
                        si.executeInsert();
                        Timber.d("COUNTED: I %25s : %dms", action.name(), duration);
                    } else {
                        Timber.d("COUNTED: %d %25s : %dms", updateCount, action.name(), duration);
                    }
                } catch (SQLiteException e) {
                    Timber.d(e);
                }
            }
        }

        // Row id from inserting the raw event; Android's executeInsert returns -1 when the insert
        // fails.
        return result;
    }

    /**
     * Adds value to the action's total, or inserts a row holding value when the action has none
     * yet.
     */
    private void updateCounter(UserAction action, long value) {
        synchronized (Statement.updateCounterCount) {
            try {
                SQLiteStatement s = statements.get(Statement.updateCounterCount);
                s.bindString(1, action.name());
                s.bindLong(2, value);
                s.bindString(3, action.name());
                int updateCount = s.executeUpdateDelete();
                if (updateCount == 0) {
                    SQLiteStatement si = statements.get(Statement.insertCounterCount);
                    si.bindString(1, action.name());
                    si.bindLong(2, value);
                    si.executeInsert();
                    Timber.d("COUNTED: I %25s : %d", action.name(), value);
                } else {
                    Timber.d("COUNTED: %d %25s : %d", updateCount, action.name(), value);
                }
            } catch (SQLiteException e) {
                Timber.d(e);
            }
        }
    }

    /**
     * Builds one IN list of event ids. For example, events with ids 3 and 7 give DELETE FROM
     * user_event WHERE event_id IN (3,7).
     */
    public final void deleteEvents(List<Event> events) {
        StringBuilder sql = new StringBuilder("DELETE FROM user_event");
        sql.append(" WHERE ").append(UserEvent.event_id).append(" IN (");
        boolean hasIds = false;
        for (Event x : events) {
            // Null entries are skipped, so a list holding only nulls behaves like an empty one.
            if (null == x)
                continue;
            sql.append(x.eventId).append(",");
            hasIds = true;
        }
        // With no ids, no statement is run at all.
        if (!hasIds) {
            // nothing to delete
            return;
        }
        // Removes the trailing comma left by the loop before closing the list.
        sql.deleteCharAt(sql.length() - 1).append(")");
        database.execSQL(sql.toString());
    }

    /**
     * Runs the cached count statement under its own lock and returns the single long result.
     */
    public final long getEventCount() {
        synchronized (Statement.countEvents) {
            SQLiteStatement s = statements.get(Statement.countEvents);
            return s.simpleQueryForLong();
        }
    }

    /**
     * Compiles one statement for every Statement constant.
     */
    private void prepareStatements() {
        Timber.d("Compiling prepared statements...");
        for (Statement s : Statement.values()) {
            statements.put(s, database.compileStatement(s.query));
        }
        Timber.d("Prepared statements compiled.");
    }
}
