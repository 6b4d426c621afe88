/*
 * Click handler for declining auto download; it leaves autoDL as it was and only records that the
 * title was opened.
 */
package com.syvalio.discovery.activity.library;

import android.view.View;

import com.syvalio.discovery.model.Title;

class KeepAutoDownloadOffClickListener implements View.OnClickListener {

	final IssuesActivity activity;
	final View view;

	KeepAutoDownloadOffClickListener(IssuesActivity activity, View view){
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		// Keep-disabled button: marks the title opened in storage and in memory, then shows the
		// disabled toast.
		view.setVisibility(View.GONE);
		Title.setWasOpened(activity.titleId, true);
		activity.wasOpened = true;
		IssuesActivity.showToast(activity.titleName, false);
	}
}
