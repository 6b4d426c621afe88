package com.syvalio.discovery.activity.help;

import android.view.View;

/**
 * Listener for the done button; calls completeHelp, the same path as the finish menu item.
 */
final /* synthetic */ class HelpActivity$$Lambda$0 implements View.OnClickListener {
    private final HelpActivity arg$1;

    HelpActivity$$Lambda$0(HelpActivity helpActivity) {
        this.arg$1 = helpActivity;
    }

    public final void onClick(View view) {
        this.arg$1.completeHelp();
    }
}
