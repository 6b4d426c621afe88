/*
 * Exposes the static ApplicationModule.provideEventBus as a Dagger Factory. get calls it directly,
 * so the stored module is never read.
 */
package com.syvalio.discovery.injection.module;

import com.squareup.otto.Bus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideEventBusFactory implements Factory<Bus> {
    private static final boolean $assertionsOff;
    private final ApplicationModule module;

    static {
        // Always true, so the constructor's null check on module is skipped.
        $assertionsOff = true;
    }

    private ApplicationModule_ProvideEventBusFactory(ApplicationModule module) {
        if (!$assertionsOff && module == null) {
            throw new AssertionError();
        }
        this.module = module;
    }

    public static Factory<Bus> create(ApplicationModule module) {
        return new ApplicationModule_ProvideEventBusFactory(module);
    }

    @Override
    public final Bus get() {
        // A new Bus is built on every get, so two calls give two separate buses unless a caller
        // keeps the first.
        return (Bus) Preconditions.checkNotNull(ApplicationModule.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
