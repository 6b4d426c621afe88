/*
 * Builds a Dagger component per factory instance and exposes its string-keyed map of AuthWatcher
 * instances.
 */
package com.syvalio.discovery.activity.authentication.watcher;

import com.syvalio.discovery.activity.authentication.DaggerAuthenticatorComponent;

import java.util.Map;

public class AuthWatcherFactory {

    public final Map<String, AuthWatcher> watchers =
            DaggerAuthenticatorComponent.create().getAuthWatchers();
}
