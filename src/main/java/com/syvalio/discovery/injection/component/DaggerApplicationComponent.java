/*
 * Supplies the application-wide CollectionDao. The constructor wraps the Builder's
 * ApplicationModule in a provider once, and collectionDao() delegates every call to that provider,
 * so the activity component's DAO provider reaches the module through here.
 */
package com.syvalio.discovery.injection.component;

import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.injection.module.ApplicationModule;
import com.syvalio.discovery.injection.module.ApplicationModule_ProvideCollectionDaoFactory;

import javax.inject.Provider;

/**
 * Unscoped: each collectionDao() asks the module again.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
    private Provider<CollectionDao> provideCollectionDaoProvider;

    private DaggerApplicationComponent(DaggerApplicationComponent.Builder builder) {
        assert builder != null;

        // builder.applicationModule is read only here, so setting it after construction has no
        // effect.
        this.provideCollectionDaoProvider = ApplicationModule_ProvideCollectionDaoFactory.create(builder.applicationModule);
    }

    /**
     * The byte only picks this overload, and its value is ignored.
     */
    public DaggerApplicationComponent(DaggerApplicationComponent.Builder builder, byte unused) {
        this(builder);
    }

    public static DaggerApplicationComponent.Builder builder() {
        return new DaggerApplicationComponent.Builder();
    }

    @Override
    public final CollectionDao collectionDao() {
        // Returns whatever the module provides on each call, and this class caches no instance.
        return this.provideCollectionDaoProvider.get();
    }

    /**
     * The caller sets applicationModule and checks it before building.
     */
    public static final class Builder {
        public ApplicationModule applicationModule;

        private Builder() {
        }
    }
}
