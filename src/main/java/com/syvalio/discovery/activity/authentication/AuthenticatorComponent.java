/*
 * Declares what the authentication injector offers: two accessors return string-keyed maps of auth
 * providers and auth watchers, and three inject overloads fill the fields of an activity, the
 * application and the settings screen.
 */
package com.syvalio.discovery.activity.authentication;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.activity.authentication.provider.AuthProvider;
import com.syvalio.discovery.activity.authentication.watcher.AuthWatcher;
import com.syvalio.discovery.activity.settings.Settings;

import java.util.Map;

public interface AuthenticatorComponent {
    Map<String, AuthProvider> getAuthProviders();

    Map<String, AuthWatcher> getAuthWatchers();

    void inject(AuthenticationActivity authenticationActivity);

    void inject(NimApplication nimApplication);

    void inject(Settings settings);
}
