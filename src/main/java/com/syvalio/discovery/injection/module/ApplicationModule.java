/*
 * Holds the Application and hands it out both as an Application and as a Context. The static
 * methods create a new otto Bus on each call and return whatever CollectionDao.getInstance gives.
 */
package com.syvalio.discovery.injection.module;

import android.app.Application;
import android.content.Context;

import com.syvalio.discovery.db.CollectionDao;
import com.squareup.otto.Bus;

public class ApplicationModule {

	protected final Application application;

	public ApplicationModule(Application application) {
		this.application = application;
	}

	final Application getApplication() {
		return application;
	}

	/**
	 * Returns the same object as getApplication, since an Application is a Context.
	 */
	final Context getContext() {
		return application;
	}

	static Bus provideEventBus() {
		return new Bus();
	}

	static CollectionDao provideCollectionDao() {
		return CollectionDao.getInstance();
	}
}
