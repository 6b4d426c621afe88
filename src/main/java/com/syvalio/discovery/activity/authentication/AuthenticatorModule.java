/*
 * Supplies the objects the authentication injector hands out. Each static method builds a fresh
 * instance on every call, with no caching. The factory classes beside this module call these
 * methods and reject a null result. Four methods yield AuthProvider implementations and four yield
 * AuthWatcher implementations, which the component keys into two maps. Two more methods yield the
 * provider and watcher factories.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.activity.authentication.provider.AuthProvider;
import com.syvalio.discovery.activity.authentication.provider.AutoCreateAccountAuthProvider;
import com.syvalio.discovery.activity.authentication.provider.ConnectAccountAuthProvider;
import com.syvalio.discovery.activity.authentication.provider.CreateAccountAuthProvider;
import com.syvalio.discovery.activity.authentication.provider.TextureAuthProvider;
import com.syvalio.discovery.activity.authentication.watcher.AuthWatcher;
import com.syvalio.discovery.activity.authentication.watcher.AuthWatcherFactory;
import com.syvalio.discovery.activity.authentication.watcher.EmailAuthWatcher;
import com.syvalio.discovery.activity.authentication.watcher.SignInAuthWatcher;

public class AuthenticatorModule {
    /**
     * The factory this returns is what the AuthenticationActivity, Settings and NimApplication
     * member injectors receive.
     */
    static AuthProviderFactory provideAuthProviderFactory() {
        return new AuthProviderFactory();
    }

    static AuthProvider provideTextureAuthProvider() {
        return new TextureAuthProvider();
    }

    static AuthProvider provideAutoCreateAccountAuthProvider() {
        return new AutoCreateAccountAuthProvider();
    }

    static AuthProvider provideConnectAccountAuthProvider() {
        return new ConnectAccountAuthProvider();
    }

    static AuthProvider provideCreateAccountAuthProvider() {
        return new CreateAccountAuthProvider();
    }

    static AuthWatcherFactory provideAuthWatcherFactory() {
        return new AuthWatcherFactory();
    }

    static AuthWatcher provideSignInAuthWatcher() {
        return new SignInAuthWatcher();
    }

    /**
     * This method and the two below it all return a new EmailAuthWatcher. As a result, the
     * "email", "stv" and "create_account" map keys each hold a separate instance of the same
     * class.
     */
    static AuthWatcher provideConnectAccountAuthWatcher() {
        return new EmailAuthWatcher();
    }

    static AuthWatcher provideStvAuthWatcher() {
        return new EmailAuthWatcher();
    }

    static AuthWatcher provideCreateAccountAuthWatcher() {
        return new EmailAuthWatcher();
    }
}
