/*
 * Delegates every lookup to an in-memory store from CookieManager, and mirrors each change to one
 * JSON array string under the key cookies in private SharedPreferences. The constructor calls load
 * before any other method can run. add and remove rewrite the whole array after changing memory,
 * and removeAll deletes the key. All public methods are synchronized on this instance, so a save
 * never interleaves with another change.
 */
package com.syvalio.discovery.utils.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import timber.log.Timber;

/**
 * A java.net.CookieStore whose cookies outlive the process: the cookies are held by the JDK's
 * in-memory store, and every change writes them all to SharedPreferences, from where a new
 * instance reads them back. Expired cookies are not written.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "CookiePrefsFile";
    private static final String KEY_COOKIES = "cookies";

    private final SharedPreferences preferences;
    /**
     * A fresh CookieManager's store is used only as an in-memory container; this class never
     * installs it as the default handler.
     */
    private final CookieStore store = new CookieManager().getCookieStore();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        final boolean removed = store.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        final boolean removed = store.removeAll();
        // Removes the key rather than writing an empty array, so the next load finds null and
        // returns at once.
        preferences.edit().remove(KEY_COOKIES).apply();
        return removed;
    }

    private void load() {
        final String stored = preferences.getString(KEY_COOKIES, null);
        // Nothing is stored yet, as on first use, so the store starts empty.
        if (stored == null) {
            return;
        }
        try {
            final JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                // A missing value becomes an empty string; a missing name throws JSONException,
                // which ends the loop in the catch below.
                final HttpCookie cookie = new HttpCookie(o.getString("name"), o.optString("value", ""));
                cookie.setDomain(o.has("domain") ? o.getString("domain") : null);
                cookie.setPath(o.has("path") ? o.getString("path") : null);
                // A missing maxAge becomes -1, for which HttpCookie.hasExpired reports false.
                cookie.setMaxAge(o.optLong("maxAge", -1));
                cookie.setSecure(o.optBoolean("secure"));
                cookie.setVersion(o.optInt("version"));
                // A cookie saved without a uri is added back under a null URI.
                final URI uri = o.has("uri") ? new URI(o.getString("uri")) : null;
                store.add(uri, cookie);
            }
        } catch (Exception e) {
            // Unreadable stored cookies are dropped; the store starts empty.
            Timber.d(e, "Could not read stored cookies");
        }
    }

    private void save() {
        final JSONArray array = new JSONArray();
        try {
            // Walks by URI, so each cookie is written with the URI it was added under and load can
            // re-add it to that same URI.
            for (final URI uri : store.getURIs()) {
                for (final HttpCookie cookie : store.get(uri)) {
                    array.put(toJson(uri, cookie));
                }
            }
        } catch (JSONException e) {
            Timber.d(e, "Could not store cookies");
            return;
        }
        preferences.edit().putString(KEY_COOKIES, array.toString()).apply();
    }

    private static JSONObject toJson(URI uri, HttpCookie cookie) throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("uri", uri.toString());
        o.put("name", cookie.getName());
        o.put("value", cookie.getValue());
        o.putOpt("domain", cookie.getDomain());
        o.putOpt("path", cookie.getPath());
        o.put("maxAge", cookie.getMaxAge());
        o.put("secure", cookie.getSecure());
        o.put("version", cookie.getVersion());
        return o;
    }
}
