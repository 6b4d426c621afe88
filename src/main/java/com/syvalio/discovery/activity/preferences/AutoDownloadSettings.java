/*
 * Hosts the automatic-download settings screen. onCreate inflates the shared preference layout,
 * makes the toolbar the action bar with an up arrow, shows the banner, then puts the fragment from
 * AutomaticDownloadDialog.newInstance() into the container. Otto finds only the @Subscribe methods
 * declared on the registered class itself, so the two overrides make the BaseActivity handlers
 * reachable. An authentication failure sends the user to the library.
 */
package com.syvalio.discovery.activity.preferences;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.syvalio.discovery.AutomaticDownloadDialog;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.event.ExternalStorageAvailabilityChangeEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.squareup.otto.Subscribe;

public class AutoDownloadSettings extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The delegate can return null, so the up-arrow setup is skipped when no action bar
        // exists.
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        showBanner();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes any fragment restored into the container after recreation, so only one
        // copy is shown.
        transaction.replace(R.id.container, AutomaticDownloadDialog.newInstance());
        transaction.commit();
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
        NimApplication.openLibrary(this);
    }
}
