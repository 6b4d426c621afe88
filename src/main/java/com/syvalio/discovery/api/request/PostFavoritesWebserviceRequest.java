/*
 * Sends the titles whose favorite state is still pending to the secure store API and, once the
 * server accepts them, settles their local state. performRequest loads the pending ids through
 * loadPendingFavorites unless both id lists were already set, posts them, and on an OK response
 * rewrites the favorite column. Rows stay pending after a failed call, so a later run sends them
 * again.
 */
package com.syvalio.discovery.api.request;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.ResponseStatus;
import com.syvalio.discovery.api.response.ApiResponse;
import com.syvalio.discovery.event.PostFavoritesSyncEvent;
import com.syvalio.discovery.event.SyncEvent;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;

import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

public class PostFavoritesWebserviceRequest extends WebserviceRequest {

    /**
     * Package-private so callers can fill both lists before run; loadPendingFavorites replaces
     * both with fresh lists.
     */
    ArrayList<Long> favoriteIds = null;
    ArrayList<Long> unfavoriteIds = null;

    /**
     * Because this is not GET, isStale in the base class always returns true, so a stored
     * timestamp never holds this request back.
     */
    @Override
    protected final String getHttpMethod() {
        return "POST";
    }

    @Override
    protected final int getMaxAgeMinutes() {
        return 0;
    }

    @Override
    public final SyncEvent createSyncEvent( SyncEvent.SyncType type, SyncEvent.SyncResult result ) {
        return new PostFavoritesSyncEvent( type, result );
    }

    @Override
    protected final void performRequest() {
        // Load the pending favorite changes from the database if they are not set yet.
        if ( favoriteIds == null || unfavoriteIds == null ) {
            // If only one list was set beforehand, both are still reloaded and the preset one is
            // overwritten.
            loadPendingFavorites();
        }

        try {

            // The ids are sent comma-joined: favoriteIds [3, 7] and unfavoriteIds [9] go out as
            // "3,7" and "9".
            final ApiResponse apiResponse =
                    ApiProvider.getSecureStoreApi().postFavorites( TextUtils.join( ",", favoriteIds ), TextUtils.join( ",", unfavoriteIds ), "" ).execute().body();

            // A null body or a non-OK status skips both updates, leaving the rows in their pending
            // states.
            if ( apiResponse != null && apiResponse.getResponseStatus() == ResponseStatus.OK ) {

                ContentValues cv = new ContentValues();
                cv.put( IssueContract.Title.favorite, Title.FavoritedState.FAVORITE.toString() );
                NimApplication
                        .getInstance()
                        .getContentResolver()
                        .update( IssueContract.titlesUri, cv, BaseColumns._ID + " IN (" + Joiner.on( "," ).join( favoriteIds ) + ")", null );

                // A fresh ContentValues keeps the first update's value from carrying into the
                // second update.
                cv = new ContentValues();
                cv.put( IssueContract.Title.favorite, Title.FavoritedState.NOT_FAVORITE.toString() );
                NimApplication
                        .getInstance()
                        .getContentResolver()
                        .update( IssueContract.titlesUri, cv, BaseColumns._ID + " IN (" + Joiner.on( "," ).join( unfavoriteIds ) + ")", null );

            }
        } catch ( IOException e ) {
            // The IOException is swallowed, so run still records the current time after this
            // returns.
            Timber.e( e, "Error updating favorites." );
        }
    }

    /**
     * Collects the ids of titles whose favorite or unfavorite change is still
     * pending from the local database.
     */
    final void loadPendingFavorites() {
        favoriteIds = new ArrayList<>();
        unfavoriteIds = new ArrayList<>();

        Cursor cursor = null;

        try {
            // Only the two pending states are selected, so every row read below is either
            // FAVORITE_PENDING or UNFAVORITE_PENDING.
            final String selection =
                    IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE_PENDING + "' OR " +
                            IssueContract.Title.favorite + "='" + Title.FavoritedState.UNFAVORITE_PENDING + "'";

            cursor = NimApplication
                    .getInstance()
                    .getContentResolver()
                    .query( IssueContract.titlesUri, new String[]{ BaseColumns._ID, IssueContract.Title.favorite },
                            selection, null, null);

            if ( cursor != null && cursor.moveToFirst() ) {

                do {
                    final long id = cursor.getLong( cursor.getColumnIndex( BaseColumns._ID ) );
                    final String favoritedPendingStatus = cursor.getString( cursor.getColumnIndex( IssueContract.Title.favorite ) );
                    // Given the selection above, the else branch only ever sees
                    // UNFAVORITE_PENDING.
                    final Title.FavoritedState fs = Title.FavoritedState.valueOf( favoritedPendingStatus );
                    if ( fs == Title.FavoritedState.FAVORITE_PENDING ) {
                        favoriteIds.add( id );
                    } else {
                        unfavoriteIds.add( id );
                    }
                } while ( cursor.moveToNext() );
            }
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
    }
}
