/*
 * Records analytics events for the app's metrics store. Each public track method packs one event's
 * fields into a JSON string, using either String.format templates or JSONObject. It then passes
 * that string with an Action to sendEvent, which writes the row on a background serial executor
 * along with the wall-clock time and screen orientation captured when the call was made. Several
 * methods first replace a titleId of 0 with a value looked up through MetricType.queryIssueId from
 * the issue id. The only shared state is the lazily created single instance, so callers reach
 * every method through getInstance.
 */
package com.syvalio.discovery.metrics;

import android.os.AsyncTask;
import android.os.Environment;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.activity.reader.open.AbsReaderOpeningDefinition;
import com.syvalio.discovery.activity.search.SortOrder;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.db.DiscoveryDatabase;
import com.syvalio.discovery.service.download.NetworkType;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.utils.NetworkStateMonitor;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class UserAnalytics
{

    /**
     * Holds the single instance; it is created on the first getInstance call and never replaced
     * afterwards.
     */
    private static UserAnalytics s_analytics = null;


    public static UserAnalytics getInstance()
    {
        // Every call locks on the class object, so two threads calling at once cannot each
        // construct an instance.
        synchronized( UserAnalytics.class )
        {
            if( s_analytics == null )
            {
                s_analytics = new UserAnalytics();
            }
            return s_analytics;
        }
    }

    private UserAnalytics()
    {
    }

    public final void trackLabelEvent( Action action, String triggerId )
    {
        // Produces a one-field object, e.g. triggerId "menu" gives {"label":"menu"}.
        String eventData = String.format( "{\"label\":\"%s\"}", triggerId );
        sendEvent( action, eventData );
    }

    public final void trackCountEvent( Action action, int count )
    {
        // For example, count 3 gives {"count":3}.
        String eventData = String.format( "{\"count\":%d}", count );
        sendEvent( action, eventData );
    }

    public final void trackIssueEvent( Action action, String issueId, long titleId )
    {
        // A non-numeric issueId makes Long.parseLong throw NumberFormatException here, before
        // anything is sent; unlike trackPageEvent, this method does not catch it.
        long issueIdLong = Long.parseLong( issueId );

        // A titleId of 0 is treated as unknown and resolved from the issue id before the event is
        // built; the lookup string is rebuilt from the parsed long, so "0042" is passed on as
        // "42".
        if ( 0 == titleId )
        {
            titleId = MetricType.queryIssueId( String.valueOf(issueIdLong) );
        }

        String eventData = String.format( "{\"issueId\":%d,\"titleId\":%d}", issueIdLong, titleId );
        sendEvent( action, eventData );
    }

    /**
     * tracks search action
     *
     * @param query    search query
     * @param results  number of results
     * @param duration response time
     */
    public final void trackSearch( UserAction action, String query, int results, long duration, SortOrder sortOrder,
                                   SearchType searchType, String guid )
    {
        try
        {
            // JSONObject escapes the query and guid, so free-text search terms still yield valid
            // JSON; sortOrder and searchType are dereferenced, so passing null for either throws
            // NullPointerException before anything is sent.
            JSONObject object = new JSONObject();
            object.put( "query", query );
            object.put( "results", results );
            object.put( "responseTime", duration );
            object.put( "sortOrder", sortOrder.metricValue );
            object.put( "searchType", searchType.name() );
            object.put( "guid", guid );
            String eventData = object.toString();
            sendEvent( action, eventData );
        }
        catch( JSONException e )
        {
            // A JSONException is only logged at debug level, and the event is dropped rather than
            // sent.
            Timber.d( e );
        }

    }

    public final void trackLinkEvent( Action action, String urlStr )
    {
        String eventData = String.format( "{\"link\":\"%s\"}", urlStr );
        sendEvent( action, eventData );
    }


    public final void trackIssueOpen(
            Action action,
            long issueId,
            long titleId,
            PresentationClass presentationClass,
            OpenFrom openFrom )
    {
        // Uses the same titleId-0 fallback as trackIssueEvent, with the numeric issue id's decimal
        // string as the lookup key.
        if ( 0 == titleId )
        {
            titleId = MetricType.queryIssueId( String.valueOf(issueId) );
        }

        try
        {
            JSONObject object = new JSONObject();

            object.put( "titleId", titleId );
            object.put( "issueId", issueId );
            object.put( "presentationClass", PresentationClass.getMetricsName( presentationClass ) );
            // openFrom is optional here: when it is null the key is left out of the event rather
            // than written as null.
            if( openFrom != null )
            {
                object.put( "openFrom", openFrom.toString() );
            }

            String eventData = object.toString();
            sendEvent( action, eventData );
        }
        catch( JSONException e )
        {
            Timber.d( e );
        }
    }

    public final void trackIssueClose(
            Action action,
            String issueId,
            long titleId,
            PresentationClass presentationClass,
            long duration,
            OpenFrom openFrom )
    {
        if ( 0 == titleId )
        {
            titleId = MetricType.queryIssueId( String.valueOf(issueId) );
        }

        try
        {
            JSONObject object = new JSONObject();

            // Here issueId arrives as a string and is put as a JSON string value, and the close
            // event adds the "dwellTime" field to the open event's fields.
            object.put( "titleId", titleId );
            object.put( "issueId", issueId );
            object.put( "presentationClass", PresentationClass.getMetricsName( presentationClass ) );
            object.put( "dwellTime", duration );
            if( openFrom != null )
            {
                object.put( "openFrom", openFrom.toString() );
            }

            String eventData = object.toString();
            sendEvent( action, eventData );
        }
        catch( JSONException e )
        {
            Timber.d( e );
        }
    }

    public final void trackArticleClose(
            String articleId,
            long titleId,
            String issueId,
            String location,
            PresentationClass presentationClass,
            long duration,
            OpenFrom openFrom )
    {
        // openFrom is dereferenced with toString, so this method needs a non-null openFrom; the
        // chained builder calls add the open source and dwell time to the common article fields.
        ArticleEventData ed = new ArticleEventData( titleId, articleId, issueId, location, presentationClass )
                .withOpenFrom( openFrom.toString() )
                .withDwellTime( duration );

        sendEvent( UserAction.ARTICLE_CLOSE, ed.toString() );
    }

    public final void trackArticleOpen(
            String articleId,
            long titleId,
            String issueId,
            String location,
            PresentationClass presentationClass,
            OpenFrom openFrom )
    {
        // Builds the same article payload as trackArticleClose without the dwell time; openFrom
        // must be non-null here too.
        ArticleEventData ed = new ArticleEventData( titleId, articleId, issueId, location, presentationClass )
                .withOpenFrom( openFrom.toString() );

        sendEvent( UserAction.ARTICLE_OPEN, ed.toString() );
    }

    public final void trackArticleReadingAction(
            String articleId,
            long titleId,
            String issueId,
            String location,
            PresentationClass presentationClass,
            String menuItem
    )
    {
        ArticleEventData ed = new ArticleEventData( titleId, articleId, issueId, location, presentationClass );

        // The menu item is the only field added to the common article fields, and the action is
        // fixed to ARTICLE_READING_ACTION.
        ed.withMenuItem( menuItem );
        sendEvent( UserAction.ARTICLE_READING_ACTION, ed.toString() );
    }

    /**
     * Tracks an issue event together with its trigger.
     *
     * @param action track action
     * @param issueId id of issue
     */
    public final void trackTriggerEvent( Action action, String issueId, String trigger )
    {
        // issueId is inserted unquoted, so it reads as a JSON number when it is numeric text; e.g.
        // "42" with trigger "push" gives {"issueId":42,"trigger":"push"}.
        sendEvent( action, String.format( "{\"issueId\":%s,\"trigger\":\"%s\"}", issueId, trigger ) );
    }

    /**
     * Facade method for tracking Reader Opening event
     *
     * @param abstractReaderOpeningDefinition opening definition
     * @param openFromType                    presentation class
     * @param startTimeInMillis               reported as the event duration
     */
    public final void trackReaderOpening(
            Action action,
            AbsReaderOpeningDefinition abstractReaderOpeningDefinition,
            PresentationClass openFromType,
            long startTimeInMillis )
    {
        // The current connection is mapped to a NetworkType, and only its metric name travels on
        // with the event.
        NetworkType networkType = NetworkType.fromNetworkInfo( NetworkStateMonitor.getCurrentNetworkInfo() );

        String networkTypeName = networkType.metricName;

        // Delegates to trackStorageEvent, passing the container id in the articleId slot and the
        // bytes already downloaded for the given presentation class; startTimeInMillis is
        // forwarded unchanged and becomes the "duration" field.
        trackStorageEvent(
                action,
                abstractReaderOpeningDefinition.getContainer().getIssueId(),
                abstractReaderOpeningDefinition.getContainer().getContainerId(),
                openFromType,
                startTimeInMillis,
                abstractReaderOpeningDefinition.getContainer().getContentStatus().getDownloadedSize( openFromType ),
                networkTypeName );
    }

    /**
     * Tracks storage event
     *
     * @param issueId               issue identifier
     * @param action                data action
     * @param msStartTime           time spent on the action in milliseconds
     * @param bytesDownloaded       if action is download, number of bytes downloaded
     * @param networkType           wifi, mobile, etc.
     */
    public final void trackStorageEvent(
            Action action,
            String issueId,
            String articleId,
            PresentationClass presentationClass,
            final long msStartTime,
            long bytesDownloaded,
            String networkType )
    {
        // Both storage figures are sampled at call time, so each storage event carries a snapshot
        // of device capacity alongside the action.
        long totalSpace = Environment.getDataDirectory().getTotalSpace();
        long freeSpace = StorageCleaningService.getUsableSpace();

        long duration = msStartTime;
        // Locale.US keeps %d output in ASCII digits whatever the device locale. issueId and the
        // presentation class name are inserted unquoted, while articleId and networkType are
        // quoted; e.g. issueId "42" and articleId "7" give "issueId":42,"articleId":"7".
        String eventJsonData = String.format(
                Locale.US,
                "{\"issueId\":%s,\"articleId\":\"%s\",\"presentationClass\":%s," +
                        "\"networkType\":\"%s\",\"duration\":%d," +
                        "\"totalSpace\":%d,\"freeSpace\":%d,\"bytesDownloaded\":%d}",
                issueId,
                articleId,
                PresentationClass.getMetricsName( presentationClass ),
                networkType,
                duration, totalSpace, freeSpace, bytesDownloaded
        );

        sendEvent( action, eventJsonData );
    }


    /**
     * A variant without presentationClass.
     */
    public final void trackStorageEventWithoutPresentation(
            Action action,
            String issueId,
            String articleId,
            final long msStartTime,
            long bytesDownloaded,
            String networkType )
    {
        long totalSpace = Environment.getDataDirectory().getTotalSpace();
        long freeSpace = StorageCleaningService.getUsableSpace();

        long duration = msStartTime;
        String eventJsonData = String.format(
                Locale.US,
                "{\"issueId\":%s,\"articleId\":\"%s\"," +
                        "\"networkType\":\"%s\",\"duration\":%d," +
                        "\"totalSpace\":%d,\"freeSpace\":%d,\"bytesDownloaded\":%d}",
                issueId,
                articleId,
                networkType,
                duration, totalSpace, freeSpace, bytesDownloaded
        );

        sendEvent( action, eventJsonData );
    }


    public final void trackPageEvent( Action action, long titleId, String issueId, PageIndex pageIndex )
    {
        try
        {
            // A non-numeric issueId is ignored without notice here: the NumberFormatException from
            // parsing is caught and no event is recorded.
            trackPageView( action, titleId, Long.parseLong( issueId ), pageIndex );
        }
        catch( NumberFormatException e )
        {
            // do nothing
        }
    }

    public final void trackPageView( Action action, long titleId, long issueId, PageIndex pageIndex )
    {
        if ( 0 == titleId )
        {
            titleId = MetricType.queryIssueId( String.valueOf(issueId) );
        }

        try
        {
            // Orientation is reduced to a flag, 0 for PageStack.Orientation.PORTRAIT and 1 for any
            // other orientation, and passed with the page index to PageEventData.buildPageJson.
            String eventData = PageEventData.buildPageJson( titleId, issueId, pageIndex.getIndex(),
                                          pageIndex.getOrientation() != PageStack.Orientation.PORTRAIT? 1L : 0L );
            sendEvent( action, eventData );
        }
        catch( JSONException e )
        {
            Timber.d( e );
        }
    }

    /**
     * Tracks collection open event
     *
     * @param id collection id
     */
    public final void trackCollectionOpen( String id, String collectionType, OpenFrom openFrom )
    {
        // openFrom is dereferenced, so it must be non-null; all three values are written as quoted
        // JSON strings.
        String eventData = String.format(
                "{\"collectionId\":\"%s\",\"collectionType\":\"%s\",\"openFrom\":\"%s\"}", id, collectionType, openFrom
                        .toString()
        );
        sendEvent( UserAction.COLLECTION_OPEN, eventData );
    }

    /**
     * Returns as soon as the task is queued, so the caller never learns whether the write
     * succeeded.
     */
    public final void sendEvent( final Action action, final String jsonEventData )
    {
        // Each call submits a new AsyncTask to AsyncTask.SERIAL_EXECUTOR, so events are written
        // one at a time, off the calling thread, in the order sendEvent was called.
        new AsyncTask()
            {
                @Override
                protected Object doInBackground( Object[] objects )
                {
                    // params carries two values captured on the calling thread at submit time:
                    // index 0 is the event timestamp in milliseconds and index 1 is the
                    // configuration orientation widened to long.
                    Long[] params = (Long[]) objects;
                    int old = Thread.currentThread().getPriority();
                    // Lowers the worker's priority by one while writing, with Thread.MIN_PRIORITY
                    // as the floor; e.g. 5 becomes 4, while 1 stays 1. The priority is restored
                    // after the write because executor threads are reused for later tasks.
                    Thread.currentThread().setPriority( Math.max( Thread.MIN_PRIORITY, old - 1 ) );
                    DiscoveryDatabase.getMetrics().recordEvent(
                            params[0],
                            action.name(),
                            jsonEventData,
                            "transparentEventData",
                            params[1]
                            );

                    Thread.currentThread().setPriority( old );
                    return null;
                }
            }.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, new Long[]{ System.currentTimeMillis(), (long) NimApplication.getInstance().getResources().getConfiguration().orientation } );
    }

}
