/*
 * Exposes the static ApplicationModule.provideCollectionDao as a Dagger Factory. get calls it each
 * time and throws if it returns null, while the stored module is never read.
 */
package com.syvalio.discovery.injection.module;

import com.syvalio.discovery.db.CollectionDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideCollectionDaoFactory implements Factory<CollectionDao> {
    private static final boolean $assertionsOff;
    private final ApplicationModule module;

    static {
        // Set to true, so the null-module check in the constructor is skipped.
        $assertionsOff = true;
    }

    private ApplicationModule_ProvideCollectionDaoFactory(ApplicationModule module) {
        if (!$assertionsOff && module == null) {
            throw new AssertionError();
        }
        this.module = module;
    }

    public static Factory<CollectionDao> create(ApplicationModule module) {
        return new ApplicationModule_ProvideCollectionDaoFactory(module);
    }

    @Override
    public final CollectionDao get() {
        // Each get repeats the getInstance lookup rather than caching the DAO in this factory.
        return (CollectionDao) Preconditions.checkNotNull(ApplicationModule.provideCollectionDao(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
