package com.syvalio.discovery.api.request;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.UnlimitedTitlesResponse;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.model.Title;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

/**
 * When the client asks for a list of all unlimited titles, the server will return
 * a list of subscription titles differentiating from the folowing catagaries:
 * <p>
 * UNLIMITED_BASIC     -- basic unlimited subscription plan
 * UNLIMITED_PREMIUM   -- premium unlimited subscription plan
 *
 * Once this information is retrieved, it will be cached on the device in the
 * {@link com.syvalio.discovery.db.tables.TitleTable}.
 */
public class TitlePlansWebserviceRequest extends WebserviceRequest {

    /**
     * This shares its cache-window resource with NewsstandWebserviceRequest.
     */
    @Override
    protected final int getMaxAgeMinutes() {
        return NimApplication.getInstance().getResources().getInteger( R.integer.sync_cache_expiration_minutes );

    }

    @Override
    protected final void performRequest() {

        List<UnlimitedTitlesResponse.SubscriptionList> subscriptionLists;

        try {
            UnlimitedTitlesResponse response = ApiProvider.getStoreApi().getUnlimitedTitles(
                    Property.CATALOG_NAME.getString( NimApplication.getInstance(), R.string.valConstCatologName )
            ).execute().body();
            if ( response == null ) {
                Timber.e( "Error fetching title plans: empty response." );
                return;
            }
            subscriptionLists = response.result.items;
        } catch ( IOException e ) {
            Timber.e( e, "Error fetching title plans." );
            return;
        }

        // Initialize with empty arrays, in case one or the other isn't returned.
        Long[] premiumIds = new Long[0];
        Long[] basicIds = new Long[0];

        // Parse the list
        for ( UnlimitedTitlesResponse.SubscriptionList subscriptionList : subscriptionLists ) {
            // Unrecognised subscription types are ignored. If a type repeats, the last list wins.
            if ( subscriptionList.subscriptionType.equals( Title.SubscriptionType.UNLIMITED_PREMIUM.name() ) ) {
                premiumIds = subscriptionList.titleIds;
            } else if ( subscriptionList.subscriptionType.equals( Title.SubscriptionType.UNLIMITED_BASIC.name() ) ) {
                basicIds = subscriptionList.titleIds;
            }
        }

        // Update the database in a single transaction
        final SQLiteDatabase db = EntitlementDatabase.getInstance().database;
        try {
            db.beginTransaction();

            // Premium
            ContentValues cv = new ContentValues();
            cv.put( TitleTable.Columns.subscription_type.name(), Title.SubscriptionType.UNLIMITED_PREMIUM.name() );
            // Only the listed ids are changed. Titles in neither list keep their previous
            // subscription type.
            db.update(
                    "title",
                    cv,
                    TitleTable.Columns._id.name() + " IN (" + TextUtils.join( ",", premiumIds ) + ")",
                    null
            );

            // Basic
            cv = new ContentValues();
            cv.put( TitleTable.Columns.subscription_type.name(), Title.SubscriptionType.UNLIMITED_BASIC.name() );
            db.update(
                    "title",
                    cv,
                    TitleTable.Columns._id.name() + " IN (" + TextUtils.join( ",", basicIds ) + ")",
                    null
            );

            // Commit
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }
}
