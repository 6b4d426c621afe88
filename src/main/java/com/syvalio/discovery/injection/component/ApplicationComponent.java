/*
 * Exposes the CollectionDao binding so DaggerActivityComponent can read it through its own
 * provider.
 */
package com.syvalio.discovery.injection.component;

import com.syvalio.discovery.db.CollectionDao;

/**
 * Application-wide bindings that the activity component takes over from this one.
 */
public interface ApplicationComponent {
    CollectionDao collectionDao();
}
