package com.syvalio.discovery.view.library;

import android.view.View;

import com.syvalio.discovery.model.Issue;

/**
 * The interface responsible for issue click listener.
 */
public interface OnIssueClickListener {

    /**
     * Called if an issue was clicked.
     */
    void onIssueClick(View view, Issue issue);
}
