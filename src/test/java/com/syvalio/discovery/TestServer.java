package com.syvalio.discovery;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.service.LibraryService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Queue;

import server.BackendServer;

/**
 * Starts the backend stand-in on a free port and points the app's endpoint preferences at it.
 */
public final class TestServer {

    public static String start() throws Exception {
        resetApp();
        final String base = "http://127.0.0.1:" + BackendServer.start(0) + "/";
        final Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences.Editor editor = Property.getPreferences(context).edit();
        editor.putString(context.getString(R.string.property_store_endpoint_url), base + "store/");
        editor.putString(context.getString(R.string.property_secure_store_endpoint_url), base + "secure/");
        editor.putString(context.getString(R.string.property_collections_endpoint_url), base + "collections/");
        editor.putString(context.getString(R.string.property_search_endpoint_url), base + "search/");
        editor.putString(context.getString(R.string.property_metrics_endpoint_url), base + "metrics/");
        editor.commit();
        ApiProvider.reset();
        return base;
    }

    public static void stop() {
        BackendServer.stop();
    }

    /**
     * The app keeps its first Application, Property's editor and the entitlement database in statics
     * for the process, while each Robolectric test has a new Application: point them at this one.
     */
    public static void resetApp() {
        ReflectionHelpers.setStaticField(NimApplication.class, "instance", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(Property.class, "cachedEditor", null);
        ReflectionHelpers.setStaticField(EntitlementDatabase.class, "instance", null);
        // The collection DAO holds the database it was made with, and the library request queue
        // holds what an earlier test left unrun
        ReflectionHelpers.setStaticField(CollectionDao.class, "sCollectionDao", null);
        ReflectionHelpers.<Queue<?>>getStaticField(LibraryService.class, "requestQueue").clear();
    }
}
