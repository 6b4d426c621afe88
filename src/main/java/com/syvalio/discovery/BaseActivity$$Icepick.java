package com.syvalio.discovery;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity$$Icepick<T extends BaseActivity> extends Injector.Object<T> {
    private static final Injector.Helper H;
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap();

    public BaseActivity$$Icepick() {
    }

    public void restore(T target, Bundle state) {
        // A null bundle leaves the fields as they are, so previousNetworkState stays null on a
        // fresh start.
        if(state != null) {
            target.previousNetworkState = H.getBoxedBoolean(state, "previousNetworkState");
            super.restore(target, state);
        }
    }

    public void save(T target, Bundle state) {
        super.save(target, state);
        // The boxed form keeps null distinct from false.
        H.putBoxedBoolean(state, "previousNetworkState", target.previousNetworkState);
    }

    static {
        H = new Injector.Helper("com.syvalio.discovery.BaseActivity$$Icepick.", BUNDLERS);
    }
}
