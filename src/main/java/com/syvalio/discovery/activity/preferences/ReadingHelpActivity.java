/*
 * Shows the reading-magazines help page. onCreate inflates its layout, makes help_toolbar the
 * action bar with up navigation and shows the banner. The Otto subscribers pass network and
 * storage events on to BaseActivity, and an authentication failure opens the library.
 */
package com.syvalio.discovery.activity.preferences;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.event.ExternalStorageAvailabilityChangeEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.squareup.otto.Subscribe;

public class ReadingHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reading_help_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.help_toolbar);
        setSupportActionBar(toolbar);
        // The delegate can return null, so up navigation is set only when an action bar exists.
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        showBanner();
    }

    @Subscribe
    @Override
    public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent event) {
        super.onNetworkStateChange(event);
    }

    @Subscribe
    @Override
    public void showExternalStorageRemovedSnackbar(ExternalStorageAvailabilityChangeEvent event) {
        super.showExternalStorageRemovedSnackbar(event);
    }

    @Subscribe
    public void onAuthenticationFailedEvent(AuthenticationFailedEvent event) {
        // A failed authentication takes the user from this page to the library.
        NimApplication.openLibrary(this);
    }
}
