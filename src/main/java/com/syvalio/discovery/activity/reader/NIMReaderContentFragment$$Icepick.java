/*
 * Copies the fragment's chromeLocked flag into a saved-state Bundle and back through icepick's
 * Injector helper, whose keys carry this class's qualified name as a prefix.
 */
package com.syvalio.discovery.activity.reader;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
public class NIMReaderContentFragment$$Icepick<T extends NIMReaderContentFragment>
    extends Injector.Object<T>
{
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper HELPER = new Injector.Helper("com.syvalio.discovery.activity.reader.NIMReaderContentFragment$$Icepick.", BUNDLERS);

    @Override public void restore(T target, Bundle state)
    {
        // With no saved state the field keeps its current value, and the parent injector is not
        // called.
        if (state == null) return;
        target.chromeLocked = HELPER.getBoolean(state, "chromeLocked");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state)
    {
        super.save(target, state);
        HELPER.putBoolean(state, "chromeLocked", target.chromeLocked);
    }
}
