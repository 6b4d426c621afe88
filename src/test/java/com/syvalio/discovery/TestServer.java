package com.syvalio.discovery;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvalio.discovery.api.ApiProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import server.BackendServer;

/**
 * Starts the backend stand-in on a free port and points the app's endpoint preferences at it.
 */
public final class TestServer {

    public static String start() throws Exception {
        final String base = "http://127.0.0.1:" + BackendServer.start(0) + "/";
        // The app reads through NimApplication.getInstance(), which keeps the first Application of
        // the test JVM, while each later test gets a new one: write the URLs to both.
        for (Context context : new Context[] { RuntimeEnvironment.getApplication(), NimApplication.getInstance() }) {
            final SharedPreferences.Editor editor = Property.getPreferences(context).edit();
            editor.putString(context.getString(R.string.property_store_endpoint_url), base + "store/");
            editor.putString(context.getString(R.string.property_secure_store_endpoint_url), base + "secure/");
            editor.putString(context.getString(R.string.property_collections_endpoint_url), base + "collections/");
            editor.putString(context.getString(R.string.property_search_endpoint_url), base + "search/");
            editor.putString(context.getString(R.string.property_metrics_endpoint_url), base + "metrics/");
            editor.commit();
        }
        // Property keeps one editor for the JVM, bound to the first test's preferences: drop it so
        // the app's writes reach the preferences it reads in this test.
        final Field cachedEditor = Property.class.getDeclaredField("cachedEditor");
        cachedEditor.setAccessible(true);
        cachedEditor.set(null, null);
        ApiProvider.reset();
        return base;
    }

    public static void stop() {
        BackendServer.stop();
    }
}
