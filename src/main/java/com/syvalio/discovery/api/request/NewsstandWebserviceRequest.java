package com.syvalio.discovery.api.request;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.common.base.Splitter;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.NIMIntent;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.SafeBitmap;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.TitlesResponse;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.model.TitleJson;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.Trigger;
import com.syvalio.discovery.service.image.Thumbnail;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.service.notification.NotificationType;
import com.syvalio.discovery.service.notification.NotificationUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Syncs the title catalog and records which favorited titles have a new latest issue. It may post
 * one new-issue notification. Only the trigger field survives parceling.
 */
public class NewsstandWebserviceRequest extends WebserviceRequest implements Parcelable {

    /**
     * The trigger that caused this request.
     */
    public Trigger trigger = Trigger.USER;

    public NewsstandWebserviceRequest() {}

    @Override
    protected final int getMaxAgeMinutes() {
        // This uses the same cache-window resource as TitlePlansWebserviceRequest, in minutes.
        return NimApplication.getInstance().getResources().getInteger( R.integer.sync_cache_expiration_minutes );
    }

    @Override
    protected final void performRequest() {
        List< Title > titles;

        // Fetch the full catalog; it is compared with the stored titles below to find the changed ones.
        try {
            final TitlesResponse titlesResponse = ApiProvider.getStoreApi().getTitles(
                    Property.CATALOG_NAME.getString( NimApplication.getInstance(), R.string.valConstCatologName ),
                    NimEnv.getDeviceClassName() ).execute().body();

            // An IOException returns early, leaving the database untouched. run() still stamps the
            // update time, so the fetch is not retried until the cache window passes.
            if ( titlesResponse == null ) {
                Timber.e( "Error fetching newsstand: empty response body." );
                return;
            }
            titles = titlesResponse.result.items;
        } catch ( IOException e ) {
            Timber.e( e, "Error fetching newsstand." );
            return;
        }


        // Build a map of titles for convenience.
        final Map< Long, Title > titleMap = new HashMap<>( titles.size() );
        // If the catalog repeats a title id, the later entry replaces the earlier one.
        for ( Title title : titles ) {
            titleMap.put( title.getTitleId(), title );
        }

        Cursor cursor = null;
        // Rows whose favorite change is still pending count as favorites here.
        try {
          // perform this query prior to updating db so ref to old version still exists
            cursor = NimApplication.getInstance().getContentResolver().query(
                    IssueContract.titlesUri,
                    new String[] { BaseColumns._ID, IssueContract.Title.latestIssueId },
                    IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE_PENDING + "' OR " +
                            IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE + "'",
                    null, null );

            // Generate a map of updated favorite titles to latest issue ids
            final Map<Long, TitleJson> updated = new HashMap<>(  );

            if ( cursor != null && cursor.moveToFirst() ) {

                do {
                    long titleId = cursor.getLong( cursor.getColumnIndex( BaseColumns._ID ) );
                    long prevLatest = cursor.getLong( cursor.getColumnIndex( IssueContract.Title.latestIssueId ) );
                    TitleJson current = titleMap.get( titleId );
                    // A title absent from the fetched catalog is skipped. A title counts as
                    // updated only when its latest issue id differs from the stored one. For
                    // example, stored 120 and fetched 121 puts it in the map.
                    if ( current != null && current.getLatestIssueId() != prevLatest ) {
                        updated.put( titleId, current );
                    }

                } while ( cursor.moveToNext() );
            }

            // Save the fetched titles to the database.
            EntitlementDatabase.getInstance().saveTitles( titleMap.values(), true );

            // Generate a notification if not prevented by user preference
            if ( !Property.tray_notification_preference.getBoolean( NimApplication.getInstance(), true ) ) {
                Timber.e( "Tray notification of new issues quelled by user preference." );
            } else {
                // These are mutable holders that collectNewIssues fills in.
                final AtomicInteger totalUnread = new AtomicInteger( 0 );
                final AtomicBoolean changed = new AtomicBoolean( false );
                // This still runs when no title was updated, and it rewrites the stored list
                // anyway.
                TitleJson[] titleModels = collectNewIssues( updated, totalUnread, changed );

                // Show the notification if the unread list changed
                if ( changed.get() && titleModels.length > 0 ) {
                    showNewIssueNotification( titleModels, totalUnread.get() );
                }
            }

            // This runs whether or not a notification was shown, and always after the titles are
            // saved.
            IssuePreparationService.removeFutureIssuesAsync();

            // Download new pending issues if appropriate
            IssuePreparationService.checkForAutoDownload( trigger );

            // Notify content observers with a single, consolidated notification
            NimApplication.getInstance().getContentResolver().notifyChange( IssueContract.titlesUri, null );
        }
        finally {
            // Closing in finally keeps the cursor from leaking if saving or notifying throws.
            if ( cursor != null ) {
                cursor.close();
            }
        }
    }

    /**
     *
     * Stores new issues in shared preferences that the user has not yet read.
     * Format of new issues preference value:
     * <title1>,<title2>,...,<titleN>:<totalNewIssues>
     *
     * @param updated titles with new issues; previously stored titles are merged into it
     * @param prefix receives the total number of unread new issues
     * @param changed set to whether the stored value changed
     * @return all titles with unread new issues
     */
    private static TitleJson[] collectNewIssues( Map<Long, TitleJson> updated,  AtomicInteger prefix, AtomicBoolean changed ) {
        // Example: a stored "12,34:5" plus a newly updated title 56 gives a total of 6 and a value
        // like "56,12,34:6". Ids follow HashMap order, so their order is not fixed. The caller's
        // map is modified.
        final Context c = NimApplication.getInstance();

        // Get stored notification list
        String storedUnreadIssues = Property.UNREAD_ISSUE_NOTIFICATIONS.getDefaultString( c );

        // Append new hits
        if ( TextUtils.isEmpty( storedUnreadIssues ) ) {
            // With nothing stored, the total is just the number of titles updated now.
            prefix.set( updated.size() );
        }
        else {
            // Split the value into titleIds and total new issues
            final List< String > fields = Splitter.on( ':' ).splitToList( storedUnreadIssues );

            // The stored value must be ids, a colon, then an integer. The value written below
            // always has that shape.
            final List< String > titleList = Splitter.on(',').splitToList( fields.get( 0 ) );
            final int totalUnreadIssues = Integer.parseInt( fields.get( 1 ) );
            // The total grows by every updated title, even one already in the stored list.
            prefix.set( totalUnreadIssues + updated.size() );

            // Fetch titleModels of previously identified titles and merge them with the new titleModels
            final String[] titleSelectionArgs = new String[ titleList.size() ];
            // saveTitles has already run, so these rows hold the freshly fetched data. They
            // replace entries for the same id in the map.
            final Cursor c1 = c.getContentResolver().query( IssueContract.titlesUri, IssueContract.Title.projectionWithId,
                    IssueContract.buildTitleIdSelection( titleList.size() ),
                    titleList.toArray( titleSelectionArgs ), null );

            final List<TitleJson> previousTitleJson = Title.TITLE_JSON_DECODER.toList( c1 );
            for ( TitleJson title : previousTitleJson ) {
                updated.put( title.getTitleId(), title );
            }
        }

        // Reassemble the notification list value
        final StringBuilder updatedTitleIds = new StringBuilder(50);
        for (TitleJson title : updated.values() ) {
            updatedTitleIds.append( title.getTitleId() ).append(",");
        }
        // This drops the trailing comma. With no titles the value is just ":N", e.g. ":0".
        if ( updatedTitleIds.length() > 0 ) updatedTitleIds.setLength( updatedTitleIds.length() - 1 );
        updatedTitleIds.append(":").append( prefix.get() );

        // Check if there are newly identified titles with new issues
        changed.set( !updatedTitleIds.toString().equals( storedUnreadIssues ) );

        // Store updated list
        Property.UNREAD_ISSUE_NOTIFICATIONS.putString( c, updatedTitleIds.toString() );
        Timber.d( "Saved unread issue notification list: value=%s", updatedTitleIds.toString() );

        return updated.values().toArray( new TitleJson[ updated.size() ] );
    }

    /**
     *
     * Generates a new issue notification, replacing any pre-existing new-issue notification.
     *
     * @param title titles with new issues
     * @param totalNewIssues total number of new issues
     */
    private static void showNewIssueNotification( TitleJson[] title, int totalNewIssues ) {

        // Requires at least one title; title[0] supplies the large icon.
        Timber.e( "Generating notification for %d new issues.", title.length );

        final Context c = NimApplication.getInstance();

        // Use constant notification id, since we only ever generate one system notification for new issues.
        final NotificationManager notificationManager = (NotificationManager) c.getSystemService( Context.NOTIFICATION_SERVICE );

        // Launch options for UI
        final Intent notificationIntent = new Intent( c, Library.class );
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        notificationIntent.putExtra( "notifications_click", true );

        final Intent callbackIntent = NIMIntent.CLEANUP_ENTITLEMENT_NOTIFICATIONS.createIntent( c );

        final PendingIntent launchPendingIntent = PendingIntent.getActivity( c, 0, notificationIntent, 0 );
        final PendingIntent callbackPendingIntent = PendingIntent.getService( c, 0, callbackIntent, 0 );

        final int iconInt;
        // Devices before Lollipop get a different status-bar drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            iconInt = R.drawable.ic_nim_status_notification;
        } else {
            iconInt = R.drawable.ic_nim_status_notification_lollipop;
        }

        // create channel for new issues available notification
        NotificationUtils.createEntitlementChannel( notificationManager );

        // The inbox lists at most six titles. Nine titles give six lines, while the header still
        // shows the full issue count.
        int total = Math.min( title.length, 6 );
        final NotificationCompat.Builder builder = new NotificationCompat
                .Builder( c, "com_syvalio_discovery_entitlement_change" );
        final NotificationCompat.Builder iconBuilder = builder.setSmallIcon( iconInt );
        // This downloads the cover on the current thread and may yield null.
        iconBuilder.setLargeIcon( loadLargeIcon( title[ 0 ] ) );
        final NotificationCompat.Builder contentBuilder = iconBuilder
                .setContentTitle(c.getResources().getString(R.string.new_issues_title, totalNewIssues))
                .setContentText(c.getResources().getString(R.string.notification_summary));
        contentBuilder.setContentIntent(launchPendingIntent);
        contentBuilder.setDeleteIntent(callbackPendingIntent)
                .setAutoCancel(true);

        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // totalNewIssues counts issues, not titles, so it can differ from title.length.
        inboxStyle.setBigContentTitle( String.format( c.getResources().getString( R.string.new_issues_title_lines ), totalNewIssues ) );
        for ( int i = 0; i < total; i++ ) {
            TitleJson outstandingTitle = title[ i ];
            inboxStyle.addLine( String.format( "%s - %s", outstandingTitle.getName(),
                    outstandingTitle.getNameOrFormattedCoverDate() ) );
        }
        inboxStyle.setSummaryText( c.getResources().getString( R.string.tap_to_launch ) );

        builder.setContentInfo( Integer.toString( totalNewIssues ) );
        builder.setStyle( inboxStyle );

        //wrap in notification support
        final Notification notification = builder.build();
        // These flags are applied to the built Notification, after the builder calls.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // The fixed id replaces any earlier new-issue notification instead of stacking a second
        // one.
        notificationManager.notify( NotificationType.ENTITLEMENT_CHANGE.notificaitonId, notification );
    }

    /**
     * Downloads the issue cover and fits it to the notification large icon size.
     *
     * @param titleJson title whose cover is loaded
     * @return Issue cover, or null if it could not be retrieved
     */
    private static Bitmap loadLargeIcon(TitleJson titleJson) {
        HttpURLConnection conn;
        try {
            final Context context = NimApplication.getInstance();
            // The URL is the title's image base followed by the thumbnail size.
            final URL url = new URL( titleJson.getImageResourceBase() + Thumbnail.getSize() );
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty( "Referer", NimEnv.getReferrerUrl() );
            conn.setRequestProperty("User-Agent", NimEnv.getArtifactId());
            conn.setDoInput(true);
            conn.connect();
            final Bitmap coverBitmap = SafeBitmap.decodeStream( conn.getInputStream() );

            // fit the photo and crop the bar
            final Resources res = context.getResources();
            int thumbHeightPixels = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int thumbWidthPixels = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

            // Scale to the icon width, keeping the height at least the icon height, then crop from
            // the top-left corner. A 64x64 icon and a 400x600 cover give ratio 0.16, scale to
            // 64x96, then crop to 64x64. A 600x300 cover would reach only 32 high, so it is
            // stretched to 64x64.
            double ratio = ((double) thumbWidthPixels) / coverBitmap.getWidth();
            return SafeBitmap.cropBitmap(SafeBitmap.scaleBitmap(coverBitmap, thumbWidthPixels,
                    Math.max((int) (coverBitmap.getHeight() * ratio), thumbHeightPixels)), 0, 0, thumbWidthPixels, thumbHeightPixels);
        } catch (IOException e) {
            // Only I/O failures are caught here; the caller receives null.
            Timber.e(e, "Error retrieving large icons.");
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // -1 stands for a null trigger. This must stay in step with the read in the private
        // constructor, which maps the ordinal back through Trigger.values().
        dest.writeInt( trigger == null ? -1 : trigger.ordinal() );
    }

    public static final Creator<NewsstandWebserviceRequest> CREATOR = new Creator<NewsstandWebserviceRequest>() {
        @Override
        public NewsstandWebserviceRequest createFromParcel( Parcel parcel ) {
            return new NewsstandWebserviceRequest( parcel );
        }

        @Override
        public NewsstandWebserviceRequest[] newArray( int size ) {
            return new NewsstandWebserviceRequest[ size ];
        }
    };

    private NewsstandWebserviceRequest( Parcel parcel ) {
        int i = parcel.readInt();
        trigger = i == -1 ? null : Trigger.values()[ i ];
    }
}
