/*
 * Holds a process-wide map of named values behind a lazily created singleton. Values are held
 * weakly, so one can vanish once nothing else references it, and get then returns null just as for
 * an unknown key.
 */
package com.syvalio.discovery.utils;

import com.syvalio.discovery.content.model.PresentationClass;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class SessionVariables {
    private static SessionVariables instance;
    public String sessionName;
    private final Hashtable<String, WeakReference<Object>> variables = new Hashtable<>();

    public final Object get(String key) {
        WeakReference<Object> ref = this.variables.get(key);
        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    /**
     * Hashtable rejects a null key with NullPointerException; a null value is stored as a
     * reference to null.
     */
    public final void put(String key, Object value) {
        this.variables.put(key, new WeakReference<>(value));
    }

    public static synchronized SessionVariables getInstance() {
        if (instance == null) {
            instance = new SessionVariables();
        }
        return instance;
    }

    /**
     * The presentation class name is appended without a separator, e.g. class Foo, guid "abc" and
     * presentation class X give "Foo-abcX".
     */
    public static String buildKey(Class clazz, String contentGuid, PresentationClass presentationClass) {
        if (presentationClass != null) {
            return clazz.getSimpleName() + "-" + contentGuid + presentationClass.name();
        }
        return clazz.getSimpleName() + "-" + contentGuid;
    }
}
