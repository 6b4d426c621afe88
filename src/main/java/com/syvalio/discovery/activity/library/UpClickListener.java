/*
 * Up button handler for IssuesActivity that takes the parent activity intent from NavUtils. For a
 * deep-linked title, it also passes along that the title came from a deep link and whether it is
 * favorited.
 */
package com.syvalio.discovery.activity.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;

class UpClickListener implements View.OnClickListener {

	final IssuesActivity activity;

	UpClickListener(IssuesActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Up navigation. For a deep link, the parent intent gets the deepLink and favorite flags,
		// and a TaskStackBuilder is fed from it before navigating.
		Intent upIntent = NavUtils.getParentActivityIntent(activity);
		if (activity.isDeepLink) {
			upIntent.putExtra("deepLink", true);
			upIntent.putExtra("titleIsFavorited", activity.favoriteState.isFavorite());
			TaskStackBuilder.create(activity).addNextIntentWithParentStack(upIntent).startActivities((Bundle) null);
		}
		// Runs in both cases; for a deep link it follows the task stack started above.
		NavUtils.navigateUpTo(activity, upIntent);
	}
}
