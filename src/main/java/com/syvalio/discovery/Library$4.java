package com.syvalio.discovery;

import android.view.View;

import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.NetworkStateMonitor;

class Library$4 implements View.OnClickListener {
    final Library this$0;

    Library$4(Library library) {
        this.this$0 = library;
    }

    /**
     * The upsell screen always launches. The analytics event is recorded only when the device is
     * online and the user is signed in.
     */
    @Override
    public void onClick(View v) {
        SubscribeUpsell.launch(this.this$0);
        if (NetworkStateMonitor.isNetworkConnected() && NimApplication.isLoggedIn()) {
            UserAnalytics.getInstance().trackLabelEvent(UserAction.START_PLAN_CLICK, "NAV_BAR");
        }
    }
}
