/*
 * Wires the activity-level object graph. The constructor builds every provider and members
 * injector once, in dependency order, from the module and component the Builder holds, and each
 * inject method then only fills the target's fields. The SearchPresenter provider feeds both the
 * Library and FirstTimePickerActivity injectors. The HighlightsPresenter provider combines a no-op
 * members injector with a provider that calls applicationComponent.collectionDao() on every get.
 * The Builder fields must be set before the constructor runs, because they are read there and
 * never afterwards.
 */
package com.syvalio.discovery.injection.component;

import com.syvalio.discovery.Library;
import com.syvalio.discovery.Library_MembersInjector;
import com.syvalio.discovery.activity.firstTimePicker.FirstTimePickerActivity;
import com.syvalio.discovery.activity.firstTimePicker.FirstTimePickerActivity_MembersInjector;
import com.syvalio.discovery.activity.highlights.HighlightsFragment;
import com.syvalio.discovery.activity.highlights.HighlightsFragment_MembersInjector;
import com.syvalio.discovery.activity.highlights.HighlightsPresenter;
import com.syvalio.discovery.activity.highlights.HighlightsPresenter_Factory;
import com.syvalio.discovery.activity.titleSearch.SearchPresenter;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.injection.module.ActivityModule;
import com.syvalio.discovery.injection.module.ActivityModule_ProvideSearchPresenterFactory;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * All bindings are unscoped, so each injection gets a new presenter. The CollectionDao comes from
 * the application component.
 */
public final class DaggerActivityComponent implements ActivityComponent {
    /**
     * Shared by libraryMembersInjector and firstTimePickerActivityMembersInjector, so both targets
     * get presenters from the same factory.
     */
    private Provider<SearchPresenter> provideSearchPresenterProvider;
    private MembersInjector<Library> libraryMembersInjector;
    private MembersInjector<FirstTimePickerActivity> firstTimePickerActivityMembersInjector;
    private Provider<CollectionDao> collectionDaoProvider;
    private Provider<HighlightsPresenter> highlightsPresenterProvider;
    private MembersInjector<HighlightsFragment> highlightsFragmentMembersInjector;

    private DaggerActivityComponent(final DaggerActivityComponent.Builder builder) {
        assert builder != null;

        // Order matters here: each injector is created from a provider assigned on an earlier
        // line, so moving a line below its user would pass it null.
        this.provideSearchPresenterProvider = ActivityModule_ProvideSearchPresenterFactory.create(builder.activityModule);
        this.libraryMembersInjector = Library_MembersInjector.create(this.provideSearchPresenterProvider);
        this.firstTimePickerActivityMembersInjector = FirstTimePickerActivity_MembersInjector.create(this.provideSearchPresenterProvider);
        this.collectionDaoProvider = new Factory<CollectionDao>() {
            // Copies the application component when this factory is created, so later changes to
            // the builder do not reach this provider.
            private final ApplicationComponent applicationComponent = builder.applicationComponent;

            @Override
            public CollectionDao get() {
                // A null DAO from the application component fails here with this message instead
                // of being injected.
                return Preconditions.checkNotNull(this.applicationComponent.collectionDao(), "Cannot return null from a non-@Nullable component method");
            }
        };
        // HighlightsPresenter_Factory gets a no-op members injector, so the presenter receives
        // only the CollectionDao and no field injection after construction.
        this.highlightsPresenterProvider = HighlightsPresenter_Factory.create(MembersInjectors.<HighlightsPresenter>noOp(), this.collectionDaoProvider);
        this.highlightsFragmentMembersInjector = HighlightsFragment_MembersInjector.create(this.highlightsPresenterProvider);
    }

    /**
     * The byte only picks this overload, and its value is ignored.
     */
    public DaggerActivityComponent(DaggerActivityComponent.Builder builder, byte unused) {
        this(builder);
    }

    /**
     * Returns an empty Builder whose public fields the caller fills before constructing the
     * component.
     */
    public static DaggerActivityComponent.Builder builder() {
        return new DaggerActivityComponent.Builder();
    }

    @Override
    public final void inject(Library library) {
        this.libraryMembersInjector.injectMembers(library);
    }

    @Override
    public final void inject(FirstTimePickerActivity firstTimePickerActivity) {
        this.firstTimePickerActivityMembersInjector.injectMembers(firstTimePickerActivity);
    }

    @Override
    public final void inject(HighlightsFragment highlightsFragment) {
        this.highlightsFragmentMembersInjector.injectMembers(highlightsFragment);
    }

    /**
     * The caller sets both fields and checks them before building.
     */
    public static final class Builder {
        public ActivityModule activityModule;
        public ApplicationComponent applicationComponent;

        private Builder() {
        }
    }
}
