package com.syvalio.discovery;

import android.content.ActivityNotFoundException;
import android.view.View;

import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.api.request.EntitlementsWebserviceRequest;

import timber.log.Timber;

final class LibraryUpsellFragment$$Lambda$0 implements View.OnClickListener {
    private final LibraryUpsellFragment fragment;

    LibraryUpsellFragment$$Lambda$0(LibraryUpsellFragment libraryUpsellFragment) {
        this.fragment = libraryUpsellFragment;
    }

    @Override
    public final void onClick(View view) {
        LibraryUpsellFragment libraryUpsellFragment = this.fragment;
        // The last-update marker is cleared before the launch, whether or not the launch succeeds.
        new EntitlementsWebserviceRequest().clearLastUpdate();
        try {
            SubscribeUpsell.launchWithPlan(libraryUpsellFragment.getActivity(), "BROWSE");
        } catch (ActivityNotFoundException | NullPointerException e) {
            Timber.d(e);
        }
    }
}
