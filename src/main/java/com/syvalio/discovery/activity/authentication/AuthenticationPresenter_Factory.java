/*
 * Supplies AuthenticationPresenter instances for injection: each get call builds a new presenter
 * with the no-argument constructor and runs the members injector on it before returning it, so no
 * instance is shared between calls.
 */
package com.syvalio.discovery.activity.authentication;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class AuthenticationPresenter_Factory
        implements Factory<AuthenticationPresenter> {

    private final MembersInjector<AuthenticationPresenter> membersInjector;

    private AuthenticationPresenter_Factory(
            MembersInjector<AuthenticationPresenter> membersInjector) {
        assert membersInjector != null;
        this.membersInjector = membersInjector;
    }

    @Override
    public AuthenticationPresenter get() {
        return (AuthenticationPresenter)
                MembersInjectors.injectMembers(
                        membersInjector, new AuthenticationPresenter());
    }

    public static Factory<AuthenticationPresenter> create(
            MembersInjector<AuthenticationPresenter> membersInjector) {
        return new AuthenticationPresenter_Factory(membersInjector);
    }
}
