/*
 * Hands the done button's click straight to the HelpActivity given at construction, keeping no
 * state of its own.
 */
package com.syvalio.discovery.activity.help;

import android.view.View;

/**
 * Listener for the done button; calls completeHelp, the same path as the finish menu item.
 */
final class DoneClickListener implements View.OnClickListener {
    private final HelpActivity activity;

    DoneClickListener(HelpActivity helpActivity) {
        this.activity = helpActivity;
    }

    public final void onClick(View view) {
        this.activity.completeHelp();
    }
}
