/*
 * Dagger members injector for Library: create wraps a SearchPresenter provider, and injectMembers
 * writes the provider's value into the instance's searchPresenter field, throwing
 * NullPointerException for a null instance.
 */
package com.syvalio.discovery;

import com.syvalio.discovery.activity.titleSearch.SearchPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Library_MembersInjector implements MembersInjector<Library> {
    private static final boolean $assertionsDisabled = true;
    private final Provider<SearchPresenter> searchPresenterProvider;

    @Override
    public final void injectMembers(Library instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is asked again on each call, so whether presenters are shared depends on
        // how the provider is scoped.
        instance.searchPresenter = this.searchPresenterProvider.get();
    }

    private Library_MembersInjector(Provider<SearchPresenter> searchPresenterProvider) {
        if (!$assertionsDisabled && searchPresenterProvider == null) {
            throw new AssertionError();
        }
        this.searchPresenterProvider = searchPresenterProvider;
    }

    /**
     * This is the only way to obtain an injector, since the constructor is private.
     */
    public static MembersInjector<Library> create(Provider<SearchPresenter> searchPresenterProvider) {
        return new Library_MembersInjector(searchPresenterProvider);
    }
}
