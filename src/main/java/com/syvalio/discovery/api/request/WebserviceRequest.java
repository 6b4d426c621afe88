package com.syvalio.discovery.api.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.event.SyncEvent;

/**
 * Base type for a webservice request.
 */
public abstract class WebserviceRequest {

    /**
     * Identifies if this request is of the same type.
     *
     * @param otherRequest the other object to evaluate
     */
    public boolean isSameRequestType( final WebserviceRequest otherRequest ) {
        // This compares exact classes, so a subclass counts as a different type. The argument must
        // not be null.
        return this.getClass() == otherRequest.getClass();
    }

    /**
     * Clears all active sync timestamps out of cache.
     */
    public static void clearAllCaches() {

        // Clear last update timestamps
        getLastUpdatePreferences().edit().clear().apply();

        // Clear eTags
        NimApplication.getInstance().getSharedPreferences( "EtagsPreferencesFile",
                Context.MODE_PRIVATE ).edit().clear().apply();
    }

    protected abstract void performRequest();

    /**
     * Any other method makes isStale() always true.
     */
    protected String getHttpMethod() {
        return "GET";
    }

    protected abstract int getMaxAgeMinutes();

    /**
     * The default returns null; subclasses that report sync results override this.
     */
    public SyncEvent createSyncEvent( final SyncEvent.SyncType type, final SyncEvent.SyncResult result ) {
        return null;
    }

    /**
     * Checks whether the cache window of this request has expired.
     * Requests other than GET are always stale.
     */
    public final boolean isStale() {
        if ( getHttpMethod().equals( "GET" ) ) {
            final long categoryLastUpdate = getLastUpdate( getRequestKey() );
            // Example: a 30-minute window last stamped at 1,000,000 ms is stale after 2,800,000
            // ms. With nothing stored, the base is 0, so the request is stale.
            return System.currentTimeMillis() > ( categoryLastUpdate + ( 60L * 1000L * getMaxAgeMinutes() ) );
        }
        return true;
    }

    /**
     * Fetches the last update time for a data category from the cache.
     *
     * @param category defines the data-category whose update time we need
     *
     * @return the last update time in milliseconds, or 0 if none is stored.
     */
    public static long getLastUpdate( String category ) {
        final SharedPreferences sp = getLastUpdatePreferences();
        return sp.getLong( category, 0 );
    }

    private static SharedPreferences getLastUpdatePreferences() {
        return NimApplication.getInstance()
                .getSharedPreferences( "LastUpdatePreferencesFile", Context.MODE_PRIVATE );
    }

    /**
     * Determines the key used to lookup the status/last time a
     * request was performed in strong-form/semi-permanent
     * storage.
     * <p>
     * Not final to allow it to be overridden in subclasses.
     *
     * @return lookup key for sp keys
     */
    protected String getRequestKey() {
        // Classes with the same simple name in different packages would share one timestamp.
        return getClass().getSimpleName();
    }

    /**
     * Clears last-update record for this request so that {@link #isStale()}
     * will immediately return {@code true}, req'ing a full future sync.
     */
    public final void clearLastUpdate() {
        getLastUpdatePreferences().edit().remove( getRequestKey() ).apply();
    }

    /**
     * Executes the request. Should be executed on a background thread.
     */
    public final void run() {
        // The timestamp is written even when performRequest returns early on failure. An exception
        // thrown out of performRequest skips it.
        performRequest();

        getLastUpdatePreferences()
                .edit()
                .putLong( getRequestKey(), System.currentTimeMillis() )
                .apply();
    }
}
