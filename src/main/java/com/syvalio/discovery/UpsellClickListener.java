/*
 * Click handler for an upsell button in LibraryUpsellFragment. It clears the stored entitlements
 * update marker, then launches the upsell with the BROWSE plan from the fragment's activity.
 */
package com.syvalio.discovery;

import android.content.ActivityNotFoundException;
import android.view.View;

import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.api.request.EntitlementsWebserviceRequest;

import timber.log.Timber;

final class UpsellClickListener implements View.OnClickListener {
    private final LibraryUpsellFragment fragment;

    UpsellClickListener(LibraryUpsellFragment libraryUpsellFragment) {
        this.fragment = libraryUpsellFragment;
    }

    @Override
    public final void onClick(View view) {
        // The last-update marker is cleared before the launch, whether or not the launch succeeds.
        new EntitlementsWebserviceRequest().clearLastUpdate();
        try {
            SubscribeUpsell.launchWithPlan(fragment.getActivity(), "BROWSE");
        } catch (ActivityNotFoundException | NullPointerException e) {
            Timber.d(e);
        }
    }
}
