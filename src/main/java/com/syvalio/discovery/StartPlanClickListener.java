/*
 * Handles a click on Library's start-plan toolbar button: it launches the subscription upsell and,
 * for signed-in users who are online, logs a start-plan click labelled NAV_BAR.
 */
package com.syvalio.discovery;

import android.view.View;

import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.NetworkStateMonitor;

class StartPlanClickListener implements View.OnClickListener {
    /**
     * The activity that SubscribeUpsell.launch starts from.
     */
    final Library library;

    StartPlanClickListener(Library library) {
        this.library = library;
    }

    /**
     * The upsell screen always launches. The analytics event is recorded only when the device is
     * online and the user is signed in.
     */
    @Override
    public void onClick(View v) {
        SubscribeUpsell.launch(this.library);
        if (NetworkStateMonitor.isNetworkConnected() && NimApplication.isLoggedIn()) {
            UserAnalytics.getInstance().trackLabelEvent(UserAction.START_PLAN_CLICK, "NAV_BAR");
        }
    }
}
