/*
 * Adapts the static ActivityModule.provideSearchPresenter to a Dagger Factory. create stores a
 * module instance, and each get builds a new presenter and throws if the provider returns null.
 */
package com.syvalio.discovery.injection.module;

import com.syvalio.discovery.activity.titleSearch.SearchPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideSearchPresenterFactory implements Factory<SearchPresenter> {
    private static final boolean $assertionsOff;
    private final ActivityModule module;

    static {
        // The flag is fixed to true, so the constructor's null check on module never runs and a
        // null module is accepted.
        $assertionsOff = true;
    }

    private ActivityModule_ProvideSearchPresenterFactory(ActivityModule module) {
        if (!$assertionsOff && module == null) {
            throw new AssertionError();
        }
        this.module = module;
    }

    public static Factory<SearchPresenter> create(ActivityModule module) {
        return new ActivityModule_ProvideSearchPresenterFactory(module);
    }

    @Override
    public final SearchPresenter get() {
        // The module field is not used here, because the provider method is static and is called
        // directly.
        return (SearchPresenter) Preconditions.checkNotNull(ActivityModule.provideSearchPresenter(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
