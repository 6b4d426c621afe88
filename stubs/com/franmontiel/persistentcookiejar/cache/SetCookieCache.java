// Stand-in for PersistentCookieJar's SetCookieCache (com.franmontiel PersistentCookieJar is not
// served by any registry here): the in-memory cookies, one per name, domain, path, secure and
// host-only flag; adding a cookie replaces the one it matches.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            String key = cookie.name() + ";" + cookie.domain() + ";" + cookie.path() + ";" + cookie.secure()
                    + ";" + cookie.hostOnly();
            cookies.remove(key);
            cookies.put(key, cookie);
        }
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
