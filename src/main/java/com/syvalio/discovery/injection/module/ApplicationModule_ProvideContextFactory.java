/*
 * Adapts ApplicationModule.getContext to a Dagger Factory. It returns the module's Application
 * typed as a Context and rejects a null result on every get.
 */
package com.syvalio.discovery.injection.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideContextFactory implements Factory<Context> {
    private static final boolean $assertionsOff;
    private final ApplicationModule module;

    static {
        // Always true, so a null module passes the constructor and only fails when get calls
        // getContext on it.
        $assertionsOff = true;
    }

    private ApplicationModule_ProvideContextFactory(ApplicationModule module) {
        if (!$assertionsOff && module == null) {
            throw new AssertionError();
        }
        this.module = module;
    }

    public static Factory<Context> create(ApplicationModule module) {
        return new ApplicationModule_ProvideContextFactory(module);
    }

    @Override
    public final Context get() {
        // Same object as the application factory returns, only typed as a Context.
        return (Context) Preconditions.checkNotNull(this.module.getContext(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
