/*
 * Adapts ApplicationModule.getApplication to a Dagger Factory. create stores the module, and each
 * get reads the application from it and fails on a null result.
 */
package com.syvalio.discovery.injection.module;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideApplicationFactory implements Factory<Application> {
    private static final boolean $assertionsOff;
    private final ApplicationModule module;

    static {
        // With the flag always true, the constructor skips its null check, so a null module only
        // fails later, when get dereferences it.
        $assertionsOff = true;
    }

    private ApplicationModule_ProvideApplicationFactory(ApplicationModule module) {
        if (!$assertionsOff && module == null) {
            throw new AssertionError();
        }
        this.module = module;
    }

    public static Factory<Application> create(ApplicationModule module) {
        return new ApplicationModule_ProvideApplicationFactory(module);
    }

    @Override
    public final Application get() {
        // Preconditions.checkNotNull turns a null application into an exception carrying this
        // message instead of passing null on.
        return (Application) Preconditions.checkNotNull(this.module.getApplication(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
