// Stand-in for Icepick's Injector (icepick is not served by any registry here): the base of the
// checked-in *$$Icepick classes, and the Helper they read and write Bundle entries through.
package icepick;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

public class Injector {

    /** Puts and gets values under the injector's base key followed by the field name. */
    public static class Helper {
        private final String baseKey;

        /**
         * The bundlers map is not kept, unlike the library's helper, which uses it for fields
         * saved through a custom bundler.
         */
        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
        }

        public boolean getBoolean(Bundle state, String key) {
            return state.getBoolean(baseKey + key);
        }

        public void putBoolean(Bundle state, String key, boolean x) {
            state.putBoolean(baseKey + key, x);
        }

        /** Null when nothing was saved, so a null field stays null across a save and restore. */
        public Boolean getBoxedBoolean(Bundle state, String key) {
            if (state.containsKey(baseKey + key)) {
                return state.getBoolean(baseKey + key);
            }
            return null;
        }

        public void putBoxedBoolean(Bundle state, String key, Boolean x) {
            if (x != null) {
                state.putBoolean(baseKey + key, x);
            }
        }

        public long getLong(Bundle state, String key) {
            return state.getLong(baseKey + key);
        }

        public void putLong(Bundle state, String key, long x) {
            state.putLong(baseKey + key, x);
        }

        public Serializable getSerializable(Bundle state, String key) {
            return state.getSerializable(baseKey + key);
        }

        public void putSerializable(Bundle state, String key, Serializable x) {
            state.putSerializable(baseKey + key, x);
        }
    }

    /** Saves and restores nothing; each generated subclass handles its own fields. */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }
}
