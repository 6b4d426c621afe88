/*
 * Reactive Streams Publisher that, on each subscription, deletes the rows of one table matching a
 * where clause through the database's BriteDatabase and hands the deleted-row count to the
 * subscriber.
 */
package com.syvalio.discovery.db;

import android.database.SQLException;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

import timber.log.Timber;

public final class EntitlementQueryPublisher implements Publisher<Integer> {
    private final EntitlementDatabase entitlementDatabase;
    private final String table;
    private final String whereClause;
    private final String[] whereArgs;

    @Override
    public final void subscribe(Subscriber<? super Integer> s) {
        final EntitlementDatabase entitlementDatabase = this.entitlementDatabase;
        final String table = this.table;
        final String whereClause = this.whereClause;
        final String[] whereArgs = this.whereArgs;
        try {
            s.onNext(entitlementDatabase.briteDatabase.delete(table, whereClause, whereArgs));
        } catch (final SQLException sqlE) {
            Timber.e(sqlE);
            s.onError(sqlE);
        }
    }

    public EntitlementQueryPublisher(EntitlementDatabase entitlementDatabase, String table, String whereClause, String[] whereArgs) {
        this.entitlementDatabase = entitlementDatabase;
        this.table = table;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }
}
