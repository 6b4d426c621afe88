/*
 * Holds an Activity and supplies a new SearchPresenter on each call to the static
 * provideSearchPresenter. The stored activity is not read anywhere in this class.
 */
package com.syvalio.discovery.injection.module;

import android.app.Activity;

import com.syvalio.discovery.activity.titleSearch.SearchPresenter;

public class ActivityModule {

	private Activity activity;

	public ActivityModule(Activity activity) {
		this.activity = activity;
	}

	static SearchPresenter provideSearchPresenter() {
		return new SearchPresenter();
	}
}
