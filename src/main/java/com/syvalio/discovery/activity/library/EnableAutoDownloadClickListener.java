/*
 * Click handler for the button that turns auto download on for the IssuesActivity's title,
 * updating the stored and in-memory flags together so the activity need not re-read them.
 */
package com.syvalio.discovery.activity.library;

import android.view.View;

import com.syvalio.discovery.metrics.AutoDownloadEventData;
import com.syvalio.discovery.model.Title;

class EnableAutoDownloadClickListener implements View.OnClickListener {

	final IssuesActivity activity;
	final View view;

	EnableAutoDownloadClickListener(IssuesActivity activity, View view){
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		// Enable button: turns on auto download, records a dialog-sourced metric, marks the title
		// opened, then shows the enabled toast.
		view.setVisibility(View.GONE);
		Title.setAutoDownload(activity.titleId, true);
		activity.autoDL = true;
		Title.sendAutoDownloadMetrics(AutoDownloadEventData.From.DIALOG);
		Title.setWasOpened(activity.titleId, true);
		activity.wasOpened = true;
		IssuesActivity.showToast(activity.titleName, true);
	}
}
