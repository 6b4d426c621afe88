/*
 * App-wide Otto bus, held in one lazily created static AndroidBus. register, unregister, post and
 * postOnMainThread all reach it through the synchronized getBus. postOnMainThread delivers events
 * on the main looper, whether it is called from the main thread or from another one.
 */
package com.syvalio.discovery.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Default implementation of an event-bus used to send Otto events for app-wide access.
 */
public class Events {

    private static AndroidBus bus;

    public static class AndroidBus extends Bus {
        public AndroidBus(ThreadEnforcer enforcer) {
            super(enforcer);
        }

        public final void postOnMainThread(final Object event) {
            // On the main thread the event is posted at once. Otherwise it is queued to the main
            // looper's Handler, so delivery happens after this call returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AndroidBus.super.post(event);
                    }
                });
            }
        }
    }

    public static void register(Object obj) {
        getBus().register(obj);
    }

    public static void unregister(Object obj) {
        getBus().unregister(obj);
    }

    /**
     * The method is synchronized so that two threads calling it first at the same moment cannot
     * build two buses. ThreadEnforcer.ANY lets register and post run on any thread.
     */
    private synchronized static AndroidBus getBus() {
        if (bus == null) {
            bus = new AndroidBus(ThreadEnforcer.ANY);
        }
        return bus;
    }

    public static void post(Object event) {
        getBus().post(event);
    }

    public static void postOnMainThread(Object event) {
        getBus().postOnMainThread(event);
    }
}
