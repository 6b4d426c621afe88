/*
 * Android activity that opens one container (an issue or an article) for reading and drives it
 * until the user leaves. onCreate restores or creates a page controller, a retained headless
 * DataFragment and the content fragment, then loadModel builds the magazine model on a background
 * thread, or reuses the retained one. The model is wired into the page controller, content
 * manager, index adapter, thumbnail publisher and cover-flow adapter. It is then published on a
 * private Otto bus through a ModelProducer, so subscribers such as onModelAvailable receive it.
 * Later lifecycle callbacks send open and close analytics, release receivers and persist per-page
 * scroll positions.
 */
package com.syvalio.discovery.activity.reader;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.google.common.collect.ImmutableList;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.NIMIntent;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.ThumbnailPublisher;
import com.syvalio.discovery.activity.help.HelpActivity;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.reader.action.BrowsePageEvent;
import com.syvalio.discovery.activity.reader.action.IndexDismissEvent;
import com.syvalio.discovery.activity.reader.action.LeavePageEvent;
import com.syvalio.discovery.activity.reader.action.PageNavEvent;
import com.syvalio.discovery.activity.reader.action.RequestActionBarEvent;
import com.syvalio.discovery.activity.reader.action.TransitionToNavViewEvent;
import com.syvalio.discovery.activity.reader.open.AbsReaderOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.ArticleOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.CollectionArticleOpeningDefinition;
import com.syvalio.discovery.activity.reader.policy.ReaderPolicy;
import com.syvalio.discovery.activity.reader.policy.ReaderPolicyFactory;
import com.syvalio.discovery.activity.reader.view.IndexAdapter;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v4.ArchiveRef;
import com.syvalio.discovery.content.loader.v4.V4MetablockParser;
import com.syvalio.discovery.content.loader.v4.V4PageParser;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.manager.ContentManager;
import com.syvalio.discovery.content.manager.V4ResourceMapper;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.model.Section;
import com.syvalio.discovery.content.storage.StorageFullEvent;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.PageStateTable;
import com.syvalio.discovery.dialog.CellularDataDialog;
import com.syvalio.discovery.event.ArchiveDownloadEvents;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.ExternalStorageAvailabilityChangeEvent;
import com.syvalio.discovery.event.IssuePreparerEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.PageStates;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.utils.BitmapDrawableCache;
import com.syvalio.discovery.utils.ImageManager;
import com.syvalio.discovery.utils.MenuHandler;
import com.syvalio.discovery.utils.Optional;
import com.syvalio.discovery.utils.SessionVariables;
import com.syvalio.discovery.view.CoverFlowImageAdapter;
import com.syvalio.discovery.view.HelpOverlay;
import com.syvalio.discovery.widget.pinnedheaderlistview.PinnedHeaderListView;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.observers.EmptyCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class NIMReader extends BaseActivity {

	/**
	 * Layout transition that animates only Toolbar children, sliding them vertically instead of
	 * using the default fade. Children of any other type skip the base show and hide handling
	 * entirely.
	 */
	private static class ReaderLayoutTransition extends LayoutTransition {

		private ReaderLayoutTransition() {
			super();
		}

		@Override
		public void showChild(final ViewGroup parent, final View child, final int oldVisibility) {
			if (child instanceof Toolbar) {
				// Moves the toolbar one full height above its slot so the animation to
				// translationY 0 slides it down into view; a 56 px toolbar starts at y = -56.
				child.setY(-child.getHeight());
				final Animator animation = getAnimator(LayoutTransition.APPEARING);
				// The APPEARING animator is swapped only for this call and restored afterwards, so
				// the transition's stored animator stays unchanged for later uses.
				setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(child, "translationY", 0.0f));
				super.showChild(parent, child, oldVisibility);
				setAnimator(LayoutTransition.APPEARING, animation);
			}
		}

		@Override
		public void hideChild(final ViewGroup parent, final View child, final int newVisibility) {
			if (child instanceof Toolbar) {
				final Animator animation = getAnimator(LayoutTransition.DISAPPEARING);
				// Animates the toolbar up by its own height, out of view, using the same
				// swap-and-restore of the DISAPPEARING animator as showChild.
				setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator.ofFloat(child, "translationY", -child.getHeight()));
				super.hideChild(parent, child, newVisibility);
				setAnimator(LayoutTransition.DISAPPEARING, animation);
			}
		}
	}

	/**
	 * Starts the reader with request code 133. When the opening definition's openFrom has no value
	 * at fields index 8 and carries no return intent, the reader starts in a fresh task that
	 * clears the old one. A reader that launches another reader finishes itself, so readers do not
	 * stack up.
	 */
	public static void launchForResult(final Activity activity, final AbsReaderOpeningDefinition openingDefinition, final PresentationClass presentationClass)
	{
		final Intent intent = createIntent(activity, openingDefinition, presentationClass);

		if (openingDefinition.openFrom.fields[8] == null && openingDefinition.getIntent() == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		activity.startActivityForResult(intent, 133);

		if (activity instanceof NIMReader) {
			activity.finish();
		}
	}

	/**
	 * Packs the opening definition, presentation class and the launch time in milliseconds;
	 * onCreate reads all three back on a fresh start.
	 */
	private static Intent createIntent(final Activity activity, final AbsReaderOpeningDefinition openingDefinition,
			final PresentationClass presentationClass) {
		return NIMIntent.READ.createIntent(activity, NIMReader.class)
				.putExtra("opening_definition", openingDefinition)
				.putExtra("presentation_class", presentationClass)
				.putExtra("startTime", System.currentTimeMillis());
	}

	/**
	 * Marks the reader as having run before anything is shown. It then opens HelpActivity with
	 * request code 42, passing the reader help screens and the fully built reader intent to start
	 * once the help screens finish.
	 */
	public static void launchWithHelp(final Activity activity, final AbsReaderOpeningDefinition openingDefinition, final PresentationClass presentationClass) {
		Property.readerHasRun.putBoolean(activity, true);

		final Intent intent = createIntent(activity, openingDefinition, presentationClass);

		activity.startActivityForResult(new Intent(activity, HelpActivity.class)
		.putExtra("HELP_SCREENS_KEY", R.array.reader_screens)
		.putExtra("ON_DONE_INTENT", intent),
		42);
	}

	private IndexAdapter indexAdapter;
	private Disposable loadDisposable;

	/**
	 * Cleared in onDestroy; its BitmapHandler refreshes the cover flow whenever a bitmap arrives.
	 */
	private ImageManager<String> imageManager = new ImageManager<>(new BitmapHandler(), BitmapDrawableCache.CacheType.Thumbnail);

	boolean needsRefresh;

	CoverFlowImageAdapter coverFlowAdapter;

	/**
	 * Key handling starts with a DummyNavigator and is replaced by a ContentNavigator once
	 * loadModel has a magazine, so key presses before loading go to the placeholder.
	 */
	private KeyEvent.Callback navigator = new DummyNavigator();

	public AbsReaderOpeningDefinition openingDefinition;
	public NIMPageController pageController;
	PresentationClass presentationClass;

	ThumbnailPublisher thumbnailPublisher;

	NIMReaderContentFragment contentFragment;
	PopupWindow indexPopup;
	/**
	 * -1 marks the popup width as not yet computed; onIndexButtonPushed computes it once and then
	 * reuses it.
	 */
	private int indexPopupWidth = -1;
	private ServiceConnection serviceConnection = null;
	private boolean serviceBound = false;

	/**
	 * Replaced by loadModel with the layout URIs from the metablock; the download receiver ignores
	 * any job whose id is not in this set.
	 */
	private Set<String> layoutUris = new HashSet<>();

	private ArchiveDownloadEventReceiver archiveDownloadReceiver;
	/**
	 * Private Otto bus with ThreadEnforcer.ANY, so events and registrations are accepted from any
	 * thread, not only the main one.
	 */
	final Bus eventBus = new Bus(ThreadEnforcer.ANY);
	/**
	 * Holds the single producer currently registered for MagazineModel; loadModel unregisters it
	 * before registering a replacement.
	 */
	ModelProducer modelProducer = null;

	ContentManager contentManager;

	/**
	 * Headless fragment with no view (onCreateView returns null). onCreate retains it, so its
	 * model, content manager and page states survive configuration changes and let loadModel skip
	 * rebuilding the model.
	 */
	public static class DataFragment extends Fragment {

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup container, final Bundle savedInstanceState) {
			return null;
		}

		MagazineModel magazineModel;
		ContentManager contentManager;
		PageStates pageStates;
	}

	DataFragment dataFragment;

	/**
	 * Set by onStart when no model is loaded yet; onModelAvailable then sends the deferred open
	 * event.
	 */
	private boolean analyticsPending = false;
	private NIMReaderPolicyPresenter policyPresenter;

	static {
		// Below API 21, lets vector drawables be inflated from resources through the compat
		// delegate; this is set once when the class loads.
		if (Build.VERSION.SDK_INT < 21) {
			AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		}
	}

	public NIMReader() {
		// Created with the activity, attached in onCreate and detached in onDestroy.
		policyPresenter = new NIMReaderPolicyPresenter();
	}

	HelpOverlay helpOverlay = null;

	long startTime;
	int pageCounter;

	long lastStartMillis;
	boolean titleIsKnown;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// While storage is being transferred the reader cannot open content. super.onCreate must
		// still run before finishing, because Android requires it in every onCreate.
		if (StorageCleaningService.isTransferringStorage()) {
			super.onCreate(savedInstanceState);

			finish();
			return;
		}

		// Launch time comes from the intent on a fresh start and from the saved state after
		// recreation; either falls back to 0 when missing.
		if (savedInstanceState == null) {
			startTime = getIntent().getLongExtra("startTime", 0);
		} else {
			startTime = savedInstanceState.getLong("startTime", 0);
		}

		// The launch intent must carry an opening definition; createIntent always adds one.
		openingDefinition = getIntent().getParcelableExtra("opening_definition");
		if (openingDefinition.getContainer().getTitle() != null && openingDefinition.getContainer().getTitle().getTitleNKC() != null) {
			// Substring check against the stored seen-titles string, so a key that occurs inside
			// another stored value also counts as known.
			titleIsKnown = Property.getPreferences(getApplicationContext()).getString(getString(R.string.app_library_key_seenTitles), "").contains(openingDefinition.getContainer().getTitle().getTitleNKC());
		}

		// The saved presentation class takes priority over the intent's value, because loadModel
		// may have switched it to DFT before the activity was recreated.
		if (savedInstanceState != null && savedInstanceState.getSerializable("presentation_class") != null) {
			presentationClass = (PresentationClass) savedInstanceState.getSerializable("presentation_class");
		} else {
			presentationClass = (PresentationClass) getIntent().getSerializableExtra("presentation_class");
		}

		SessionVariables.getInstance().sessionName = openingDefinition.getContainer().getContainerId();

		// A fresh start always reads in READ mode; after recreation the mode saved in
		// onSaveInstanceState is restored.
		final PageController.Mode mode = (savedInstanceState == null) ? PageController.Mode.READ
		: (PageController.Mode) savedInstanceState.getSerializable("read_mode");
		// The controller is built and registered before super.onCreate, so it already exists when
		// super.onCreate recreates any saved fragments.
		pageController = new NIMPageController(mode, openingDefinition.getContainer());
		pageController.reader = this;
		pageController.register(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.content);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		final ViewGroup rootLayout = (ViewGroup) findViewById(R.id.root_layout);
		// Installs the toolbar-sliding transition on the root layout so toolbar show and hide are
		// animated.
		rootLayout.setLayoutTransition(new ReaderLayoutTransition());

		policyPresenter.attach(this);

		// On a fresh start, adds a new retained DataFragment. After recreation the existing one is
		// found by tag and keeps the previous model, content manager and page states.
		if (savedInstanceState == null) {
			dataFragment = new DataFragment();
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			dataFragment.setRetainInstance(true);
			ft.add(dataFragment, "DataFragment");
			ft.commit();
		} else {
			dataFragment = (DataFragment) getSupportFragmentManager().findFragmentByTag("DataFragment");
		}

		setupActionBar();

		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Reuses the content fragment restored by the fragment manager, if there is one, so a
		// second copy is not added under the same tag.
		final Fragment fragment = fragmentManager.findFragmentByTag(NIMReaderContentFragment.TAG);
		if (fragment == null) {
			contentFragment = NIMReaderContentFragment.newInstance(openingDefinition.openFrom);
			ft.add(R.id.content_container, contentFragment, NIMReaderContentFragment.TAG);
		} else {
			contentFragment = (NIMReaderContentFragment) fragment;
		}

		// Article containers do not get the explicit show call in this transaction.
		if (!isArticleContainer()) {
			ft.show(contentFragment);
		}

		ft.commit();

		// Registration on the private bus enables this activity's @Subscribe methods, including
		// onModelAvailable once a ModelProducer is registered.
		registerBus(this);

		// Runs last because the background load reads dataFragment and feeds objects used by the
		// already created fragments.
		loadModel();
	}

	public final void removeCta()
	{
		// Kill off our ctaFragment
		final Fragment ctaFrag = getSupportFragmentManager().findFragmentByTag("ctaFragment");

		// The fragment is removed with commitAllowingStateLoss, so the removal still happens if
		// state was already saved. The model is then reloaded, which cancels any load still in
		// flight.
		if (ctaFrag != null)
		{
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			ft.remove(ctaFrag);
			ft.commitAllowingStateLoss();
		}

		loadModel();
	}

	private void loadModel() {
		// Cancels a load that is still running, so two loads do not race to set the shared fields.
		// It is also removed from the activity's disposables so the stale entry is not kept.
		if (loadDisposable != null)
		{
			disposables.remove(loadDisposable);

			if (!loadDisposable.isDisposed()) {
				loadDisposable.dispose();
			}
		}

		// Each load gets its own image manager, which is handed to the new thumbnail publisher.
		final ImageManager<String> bitmapManager = new ImageManager<>(new BitmapHandler(),
		BitmapDrawableCache.CacheType.Thumbnail);

		loadDisposable = Observable.fromCallable(() -> {
			// Any failure path returns this empty Optional; the main-thread subscriber treats an
			// empty value as a reason to finish the activity.
			Optional<MagazineModel> ret = new Optional<>(null);
			try {
				final Container container = openingDefinition.getContainer();

				// The fallback writes the presentationClass field itself, so the DFT choice is
				// what onSaveInstanceState later saves.
				if ((container.getPreferredPresentationClass() == presentationClass) &&
						!container.hasMetablock(presentationClass)) {
							// The container has no metablock for its preferred presentation class;
							// it might contain a DFT version -- let's try that!
							presentationClass = PresentationClass.DFT;
						}

				final V4MetablockParser metablockParser = V4MetablockParser.get(container, presentationClass);
				V4ResourceMapper resourceMapper = null;

				// Page states are created once per retained DataFragment and keyed by container
				// id.
				if (dataFragment.pageStates == null) {
					dataFragment.pageStates = new PageStates(container.getContainerId());
				}

				MagazineModel model = null;
				// Reuses the retained model when its presentation class matches the requested one.
				// A retained UNSPECIFIED model is also reused when DFT is requested. A retained
				// DFT model with another class requested is rebuilt.
				if ((dataFragment.magazineModel != null) && (dataFragment.magazineModel.presentationClass != null) &&
						((dataFragment.magazineModel.presentationClass == presentationClass) ||
						((dataFragment.magazineModel.presentationClass == PresentationClass.UNSPECIFIED) &&
						(presentationClass == PresentationClass.DFT)))) {
					model = dataFragment.magazineModel;
					contentManager = dataFragment.contentManager;
					pageController.setMagazine(model);
				} else {
					// Rebuild the document model from the Metablock and the ResourceMapper.
					if (TextUtils.isEmpty(openingDefinition.getContainer().getDownloadRoot())) {
						// With no download root the reader sets result code 2 with an error extra
						// and finishes. resourceMapper stays null, so the branch below returns the
						// empty Optional.
						Timber.d("Download root is empty.  Let's quit while we're ahead.");
						final Intent intent = new Intent();
						intent.putExtra("error", "badness");
						setResult(2, intent);
						finish();
					} else {
						resourceMapper = new V4ResourceMapper(openingDefinition.getContainer(), presentationClass);
					}

					if (resourceMapper != null) {
						final MagazineModel madeModel = new MagazineModel(container, presentationClass);

						try
						{
							// A parse failure returns the empty Optional, and the subscriber then
							// finishes the activity.
							model = metablockParser.populateModel(madeModel, resourceMapper);
						} catch (final Exception e)
						{
							Timber.d(e);
							return ret;
						}

						pageController.setMagazine(model);

						// Iterates over an immutable copy of the model's archive list while adding
						// each archive to the resource mapper.
						for (final ArchiveRef archive : ImmutableList.copyOf(model.archives)) {
							resourceMapper.addArchive(archive);
						}

						contentManager = new ContentManager(container, presentationClass);
						contentManager.resourceMapper = resourceMapper;

						// Storing the new model and manager in the retained fragment lets the next
						// recreation reuse them.
						dataFragment.magazineModel = model;
						dataFragment.contentManager = contentManager;
					} else {
						return ret;
					}
				}

				// The reader policy is chosen from the model, the current OS orientation and
				// whether the device is a phone; the page controller keeps it.
				final PageStack.Orientation orientationToUse = PageStack.Orientation.fromOsValue(NIMReader.this.getResources().getConfiguration().orientation);
				final ReaderPolicy readerPolicy = ReaderPolicyFactory.getPolicy(model, orientationToUse, NimEnv.isPhone());
				pageController.readerPolicy = readerPolicy;

				// Key events are delegated to the page controller from now on, replacing the
				// placeholder navigator.
				navigator = new ContentNavigator(pageController);

				// Receivers are registered and the enabled and cancelled flags reset here.
				// onDestroy reverses this and unregisters only when enabled is still true.
				contentManager.registerUnpackReceiver();
				contentManager.registerDownloadReceiver();
				contentManager.enabled = true;
				contentManager.cancelled.set(false);

				readerPolicy.applyOrientation(NIMReader.this, pageController);
				readerPolicy.applyModelOrientation(model, orientationToUse);
				indexAdapter = new IndexAdapter(NIMReader.this, pageController, contentManager);

				// The thumbnail publisher uses this load's image manager, whose handler refreshes
				// the cover flow when bitmaps arrive.
				thumbnailPublisher = new ThumbnailPublisher(model, contentManager, bitmapManager);
				// Kick off the thumbnail reify in this thread
				thumbnailPublisher.populate(readerPolicy.getOrientation(model));

				// The cover flow starts with the current download permission; onNetworkStateChange
				// updates placeholderFirst when that permission changes.
				coverFlowAdapter = new CoverFlowImageAdapter(NIMReader.this, openingDefinition.getContainer().getContainerId(), pageController, thumbnailPublisher, IssuePreparationService.isDownloadAllowed(openingDefinition.getContainer().getContainerId()));

				// Use the stored status for this container, if there is one.
				final ContentStatus status = ContentStatus.getByIdSynchronous(container.getContainerId());
				// A stored content status replaces the container's own status and is given the
				// container id.
				if (status != null)
				{
					status.setContainerId(container.getContainerId());
					container.setContentStatus(status);
				}

				final Completable completable = Completable.fromObservable(container.getContentStatus().setLastOpenedDate());
				final EmptyCompletableObserver observer = new EmptyCompletableObserver();
				completable.subscribe(observer);
				observer.dispose();

				// Records which layout URIs belong to this model, for filtering archive download
				// events.
				layoutUris = metablockParser.extractLayoutUris(model.container.getDownloadRoot());

				ret = new Optional<>(model);
			} catch (final Exception e) {
				Timber.d(e, "Error initializing model observable.");
			}

			// The callable runs on the AsyncTask thread pool; the result is delivered on the main
			// thread.
			return ret;
		}).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).observeOn(
				AndroidSchedulers.mainThread()).subscribe(model -> {
					// An empty result finishes the reader unless it is already finishing, as it is
					// after the download-root case.
					if (model.value == null) {
						if (!isFinishing()) {
							finish();
						}

						return;
					}

					// Otto rejects a second producer for the same type, so the previous producer
					// is unregistered first.
					if (modelProducer != null) {
						eventBus.unregister(modelProducer);
					}

					modelProducer = new ModelProducer(model.value);

					try {
						// Registering a producer makes Otto deliver the model to existing
						// subscribers at once, which calls onModelAvailable on this activity.
						eventBus.register(modelProducer);
					} catch (final Exception e) {
						Timber.d(e, "Error registering model producer.");
					}
				});

		// Tracked with the activity's disposables alongside the field, so both the field and the
		// collection can cancel it.
		disposables.add(loadDisposable);
	}

	private void trackOpen() {
		// The container's issue id must be a decimal number string, because Long.parseLong throws
		// on anything else. Standalone articles get an extra article-open event. The pending flag
		// is cleared after both events.
		UserAnalytics.getInstance().trackIssueOpen(UserAction.ISSUE_OPEN,
				Long.parseLong(openingDefinition.getContainer().getIssueId()),
				openingDefinition.getContainer().getTitleId(), currentPresentationClass(),
				openingDefinition.openFrom);

		if (openingDefinition.getContainer() instanceof StandaloneArticle) {
			UserAnalytics.getInstance().trackArticleOpen(
					openingDefinition.getContainer().getIssueId(),
					openingDefinition.getContainer().getTitleId(),
					openingDefinition.getContainer().getContainerId(),
					((StandaloneArticle) openingDefinition.getContainer()).getUuid(),
					currentPresentationClass(), openingDefinition.openFrom);
		}

		analyticsPending = false;
	}

	private boolean isArticleDefinition() {
		return openingDefinition instanceof CollectionArticleOpeningDefinition ||
		openingDefinition instanceof ArticleOpeningDefinition;
	}

	/**
	 * True for article opening definitions. It is also true for an Issue whose type string equals
	 * either the advanced or the plain article-container pub type.
	 */
	private boolean isArticleContainer() {
		if (!isArticleDefinition()) {
			return (openingDefinition.getContainer() instanceof Issue) &&
			((StandaloneArticle.PubType.ADVANCED_ARTICLE_CONTAINER.issueString
					.equals(((Issue) openingDefinition.getContainer()).getType()) ||
					StandaloneArticle.PubType.ARTICLE_CONTAINER.issueString
					.equals(((Issue) openingDefinition.getContainer()).getType())));
		}

		return true;
	}

	@Subscribe
	public void onIndexDismiss(final IndexDismissEvent ev) {
		// Closes the index popup only when one has been created and the content fragment is
		// visible.
		if (contentFragment.isVisible() && indexPopup != null) {
			indexPopup.dismiss();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Start time for the reading duration that onStop reports.
		lastStartMillis = System.currentTimeMillis();

		// Without a loaded model there is no presentation class to report yet, so the open event
		// waits for onModelAvailable.
		if (currentPresentationClass() == null) {
			analyticsPending = true;
			return;
		}
		trackOpen();
	}

	@Override
	public void onDestroy() {
		// Tear-down order: service, page controller, session name, image cache, model producer,
		// then content manager receivers. The receivers are released only while enabled, so they
		// are never unregistered twice. Setting cancelled marks the manager as cancelled.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}

		if (pageController != null) {
			pageController.destroy();
			pageController.unregister(this);
		}

		SessionVariables.getInstance().sessionName = null;
		imageManager.clearCache();

		if (modelProducer != null) {
			eventBus.unregister(modelProducer);
		}

		if (contentManager != null) {
			if (contentManager.enabled) {
				contentManager.unregisterUnpackReceiver();
				contentManager.unregisterDownloadReceiver();
				contentManager.enabled = false;
			}
			contentManager.cancelled.set(true);
		}

		contentFragment = null;
		// pageController is null only when onCreate exited early for a storage transfer. In that
		// case this activity was never registered on the bus, and Otto throws when unregistering
		// an object it does not know.
		if (pageController != null) {
			unregisterBus(this);
		}
		policyPresenter.detach();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Drops the archive download receiver whenever the reader leaves the foreground.
		unregisterDownloadReceiver();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A storage transfer that starts while the reader is paused closes it on resume.
		if (StorageCleaningService.isTransferringStorage()) {
			finish();
			return;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes the help overlay or a nested content page; the default back behaviour
		// runs only when nothing was closed.
		if (!closeTopLayer()) {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true when it closed something. The help overlay comes first; it is hidden on
	 * Lollipop and later and dismissed on older versions. Next comes the top entry of the visible
	 * content fragment's child back stack. It returns false when there is no content fragment, the
	 * fragment is hidden or its child back stack is empty.
	 */
	private boolean closeTopLayer() {
		if (contentFragment == null) {
			return false;
		}

		if (helpOverlay != null) {
			final HelpOverlay overlay = helpOverlay;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				overlay.hide();
			} else {
				overlay.dismiss();
			}
			return true;
		} else if (!contentFragment.isHidden()) {
			if (contentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
				contentFragment.getChildFragmentManager().popBackStackImmediate();
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the mode and presentation class that onCreate restores.
		outState.putSerializable("read_mode", pageController.mode);
		outState.putSerializable("presentation_class", presentationClass);

		// putFragment throws for a fragment that is not in the manager, so it runs only while the
		// content fragment is added.
		if (contentFragment.isAdded())
		{
			getSupportFragmentManager().putFragment(outState, NIMReaderContentFragment.TAG, contentFragment);
		}

		// Writes startTime only when positive; a missing value is restored as 0 by onCreate.
		if (startTime > 0)
		{
			outState.putLong("startTime", startTime);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final boolean ret = super.onCreateOptionsMenu(menu);

		// Article containers get no reader menu, so their toolbar shows no index entry.
		if (!isArticleContainer()) {
			getMenuInflater().inflate(R.menu.reader_menu, menu);
		}

		return ret;
	}

	@Override
	@Subscribe
	public void onNetworkStateChange(final NetworkEvents.NetworkStateChangeEvent ev)
	{
		super.onNetworkStateChange(ev);

		final boolean downloadAllowed = IssuePreparationService.isDownloadAllowed(openingDefinition.getContainer().getContainerId());
		// The cover flow is refreshed only when the download permission actually changed, which
		// avoids needless redraws on every network event.
		if (coverFlowAdapter != null && downloadAllowed != coverFlowAdapter.placeholderFirst) {
			coverFlowAdapter.placeholderFirst = downloadAllowed;
			coverFlowAdapter.notifyDataSetChanged();
		}

		// Index sections are rebuilt whenever the index content is not confirmed AVAILABLE,
		// including when no content handle exists yet.
		if (indexAdapter != null && (indexAdapter.contentHandle == null || indexAdapter.contentHandle.state != ContentHandle.State.AVAILABLE)) {
			indexAdapter.rebuildSections();
		}
	}

	@Subscribe
	public void onCellularDataNeededEvent(final IssuePreparerEvent.CellularDataNeededEvent ev) {
		// Only container type 0 is handled. The dialog is told whether this container's content
		// for the current class is already COMPLETE, and whether the activity is stopped.
		if (ev.getContainerType() == 0) {
			final boolean userWantsPreviews = openingDefinition.getContainer().getContentStatus()
			.getState(presentationClass) == ContentStatus.State.COMPLETE;
			CellularDataDialog.showIfNeeded(getSupportFragmentManager(), ev.containerId, userWantsPreviews, true, stopped);
		}
	}

	@Subscribe
	public void onAuthenticationFailedEvent(final AuthenticationFailedEvent ev) {
		NimApplication.openLibrary(this);
	}

	private void setupActionBar() {
		final ActionBar ab = getDelegate().getSupportActionBar();
		// No support action bar means no toolbar to configure.
		if (ab == null) {
			return;
		}
		ab.setTitle(openingDefinition.getContainer().getDisplayTitle());
		ab.setSubtitle(openingDefinition.getContainer().getSubTitle());

		ab.getTitle();

		showBanner();

		ab.setDisplayHomeAsUpEnabled(true);
		// Keeps the reader chrome locked while the overflow menu is open, then unlocks it and
		// schedules a hide when the menu closes.
		ab.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
			@Override
			public final void onMenuVisibilityChanged(final boolean visible) {
				if (visible) {
					contentFragment.lockChrome();
				} else {
					contentFragment.unlockChromeAndScheduleHide(true);
				}
			}
		});

		if (isArticleDefinition()) {
			ab.getSubtitle();
		}

		// Rebuilds the options menu so onCreateOptionsMenu re-applies the article-container check.
		invalidateOptionsMenu();
	}

	@Override
	public void onStop() {
		// Integer division truncates, so 90 500 ms since onStart is reported as 90 seconds.
		final long durationMs = System.currentTimeMillis() - lastStartMillis;
		final long durationSec = durationMs / 1000;

		Timber.e("Read Issue[%s] for %d seconds.", openingDefinition.getContainer().getContainerId(), durationSec);

		final PresentationClass presentationClass = currentPresentationClass();
		UserAnalytics.getInstance().trackIssueClose(UserAction.ISSUE_CLOSE,
				openingDefinition.getContainer().getIssueId(), openingDefinition.getContainer().getTitleId(),
				presentationClass, durationSec, openingDefinition.openFrom);

		// Viewed-article durations exist only once a magazine is set. They are logged, then
		// cleared so the next stop does not log them again.
		if (pageController.magazine != null) {
			final LastViewedArticles lastViewed = pageController.lastViewedArticles;
			for (final LastViewedArticles.ViewedArticle viewedArticle : lastViewed.viewedArticles) {
				LastViewedArticles.logViewDuration(viewedArticle, openingDefinition, dataFragment.magazineModel.presentationClass);
			}
			lastViewed.viewedArticles.clear();
		}

		// Standalone articles also get an article-close event with the same duration.
		if (openingDefinition.getContainer() instanceof StandaloneArticle) {
			final StandaloneArticle article = (StandaloneArticle) openingDefinition.getContainer();
			UserAnalytics.getInstance().trackArticleClose(article.getIssueId(), article.getTitleId(), article.riUuid, article.getUuid(), presentationClass, durationSec, openingDefinition.openFrom);
		}

		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId())
		{
			case android.R.id.home:
				// For deep links the result carries the container id, set on the parent when there
				// is one. Then an open layer is closed, or a back stack is rebuilt.
				if (openingDefinition.openFrom.isDeepLink())
				{
					final Intent mainActIntent = new Intent();
					mainActIntent.putExtra("lastIssueOpened", openingDefinition.getContainer().getContainerId());

					if (getParent() == null)
					{
						setResult(Activity.RESULT_OK, mainActIntent);
					} else
					{
						getParent().setResult(Activity.RESULT_OK, mainActIntent);
					}

					// Close any open layer first; otherwise rebuild a back stack for the deep link.
					if (!closeTopLayer()) {
						// Issues with a known title go up to their issues list; anything else goes
						// to the library flagged as a deep link.
						final Title title = openingDefinition.getContainer().getTitle();
						final Intent upIntent = openingDefinition.getContainer() instanceof Issue && title != null
								? IssuesActivity.createIntent(this, title, OpenFrom.fromDeepLink(null), true)
								: new Intent(this, Library.class).putExtra("deepLink", true);
						TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities((Bundle) null);
					}
				}
				else if (openingDefinition.getIntent() == null)
				{
					// Without a return intent, Up behaves exactly like Back.
					onBackPressed();
				}
				else {
					if (!closeTopLayer()) {
						// With a return intent, Up navigates to it, unless a layer was closed
						// first.
						NavUtils.navigateUpTo(this, openingDefinition.getIntent());
					}
				}
				// Returns false so the selection is reported as not consumed; only MenuHandler's
				// handled items return true.
				return false;

			case R.id.action_reader_more:
				return false;

			case R.id.menu_index:
				// The index opens only once a model exists, because the adapter is built during
				// loading.
				if (dataFragment.magazineModel != null) {
					final View popupRoot = getLayoutInflater().inflate(R.layout.reader_contents_popup, null);

					final PinnedHeaderListView contentsView = (PinnedHeaderListView) popupRoot.findViewById(R.id.lv_reader_contents);
					contentsView.setAdapter(indexAdapter);
					contentsView.setOnItemClickListener(new TOCClickListener());
					Timber.d("((( INDEX BUTTON ))) Activated: %s\tClickable: %s\tEnabled: %s",
							contentsView.isActivated(),
							contentsView.isClickable(),
							contentsView.isEnabled());

					// A new focusable popup is built on every press. Its dismiss listener unlocks
					// the chrome that onIndexButtonPushed locked.
					indexPopup = new PopupWindow(this);
					indexPopup.setFocusable(true);
					indexPopup.setContentView(popupRoot);

					indexPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss()
						{
							if (contentFragment != null)
							{
								contentFragment.unlockChromeAndScheduleHide(true);
							}
						}
					});

					contentsView.setContentDescription("sectionListView");
					// Because a new popup was just built, this call always takes the opening
					// branch of onIndexButtonPushed.
					onIndexButtonPushed(findViewById(R.id.menu_index));
				}
				return false;

			default:
				if (!MenuHandler.handleMenuItem(this, item.getItemId())) {
					return super.onOptionsItemSelected(item);
				} else {
					break;
				}
		}

		return true;
	}

	/**
	 * Turns a table-of-contents tap into page navigation. A section header tap counts as a tap on
	 * that section's first item.
	 */
	class TOCClickListener extends PinnedHeaderListView.OnItemClickListener
	{
		@Override
		public final void onSectionHeaderClick(final android.widget.AdapterView<?> listView, final int section) {
			onSectionItemClick(listView, section, 0);
		}

		@Override
		public final void onSectionItemClick(final android.widget.AdapterView<?> listView, final int section, final int item) {
			final IndexAdapter adapter = (IndexAdapter) listView.getAdapter();
			final Article article = adapter.getArticle(section, item);

			// Entries that map to no article are ignored.
			if (article == null) {
				return;
			}

			final PageIndex nav = article.getIndex(adapter.magazine.orientation);
			Timber.d("Index TOC clicked: %s", nav);

			final PageIndex pageToLoad;

			// Pages are resolved in the magazine's current orientation. An article without
			// navigation data falls back to page 0, the cover.
			if (nav != null) {
				pageToLoad = PageIndex.of(nav.getIndex(), adapter.magazine.orientation);
			} else {
				Timber.e("Index TOC nav data missing for %s, defaulting to cover.", article);
				pageToLoad = PageIndex.of(0, adapter.magazine.orientation);
			}

			UserAnalytics.getInstance().trackPageEvent(UserAction.READER_INDEX_SELECT, openingDefinition.getContainer().getTitleId(),
					openingDefinition.getContainer().getIssueId(), pageToLoad);

			// In browse mode the target is shown within its page group through a BrowsePageEvent;
			// otherwise a PageNavEvent is posted to the target page.
			if (pageController.mode == PageController.Mode.BROWSE) {
				pageController.post(new BrowsePageEvent(pageToLoad, pageController.getGroupStartPage(pageToLoad.getIndex())));
			} else {
				pageController.postToPage(pageToLoad, new PageNavEvent(pageToLoad));
			}

			// After navigating, an IndexDismissEvent is posted to close the index popup.
			pageController.post(new IndexDismissEvent());
		}
	}

	public void onIndexButtonPushed(final View v) {
		// The popup must already exist. Showing it toggles: a press while it is open closes it and
		// records the close with the current page.
		if (indexPopup.isShowing()) {
			indexPopup.dismiss();
			UserAnalytics.getInstance().trackPageEvent(UserAction.READER_CLOSE_INDEX, openingDefinition.getContainer().getTitleId(),
					openingDefinition.getContainer().getIssueId(), PageIndex.of(pageController.getPageNumber(), pageController.orientation));
		} else {
			contentFragment.lockChrome();

			// Width 0 defers to setWidth; -2 is WRAP_CONTENT, so the height follows the list.
			indexPopup.setWindowLayoutMode(0, -2);
			if (indexPopupWidth == -1) {
				// Width is the smaller of the space right of the button's left edge and the
				// dimension resource. For example, a 1080 px display, button left at 700 and a 480
				// px resource give min(380, 480) = 380.
				indexPopupWidth = Math.min(getResources().getDisplayMetrics().widthPixels - v.getLeft(),
						getResources().getDimensionPixelSize(R.dimen.size_index_dialog_width));
			}

			indexPopup.setWidth(indexPopupWidth);
			indexPopup.showAsDropDown((View) v.getParent(), 0, 0);

			// Scroll the TOC to locate the current article
			final PinnedHeaderListView plv = (PinnedHeaderListView) indexPopup.getContentView().findViewById(
					R.id.lv_reader_contents);
			int position = 0;

			final IndexAdapter adapter = indexAdapter;
			// Searches from the current page down to page 0 for the nearest page that starts an
			// article. With the current page at 7 and an article mapped at 4, pages 7, 6, 5 and 4
			// are checked. If none is found, the list stays at position 0.
			Article currentArticle = null;

			// Working backwards, find the next lowest page index with an article...if any.
			for (int ixPage = pageController.getPageNumber(); currentArticle == null && ixPage >= 0; ixPage--) {
				final PageIndex nav = PageIndex.of(ixPage, adapter.pageController.getMagazine().orientation);
				currentArticle = adapter.pageIndexMap.get(nav);
			}

			// Table of contents should scroll to this article, if it is found!
			if (currentArticle != null) {
				// Each earlier section adds its item count plus one header row. For sections A (3
				// items) and B, with the article second in B and pinned headers on, position = 4 +
				// 1 + 1 = 6.
				int ixSeek = 0;

				for (int ixSection = 0; ixSection < adapter.sections.size(); ixSection++) {
					final Section s = adapter.sections.get(ixSection);
					int contained = adapter.articlesBySection.get(s.getTitle()) != null ? adapter.articlesBySection
							.get(s.getTitle()).indexOf(currentArticle) : -1;

							if (contained >= 0) {
								// This section contains the current article!
								position = ixSeek + contained + (adapter.hasPinnedHeaders() ? 1 : 0);
								break;
							}

							// We haven't found the proper section yet.  Increase ixSeek by the number of articles
							// in the current section plus another for the section header.
							ixSeek += adapter.getItemCountInSection(ixSection) + 1;
							// If no section contains the article, the list ends up at the end.
							position = ixSeek;
				}
			}

			// Scrolls the list to the computed row.
			plv.setSelection(position);

			// The view-index event is sent with title id 0 and the current page.
			UserAnalytics.getInstance().trackPageEvent(UserAction.READER_VIEW_INDEX, 0L, openingDefinition.getContainer().getIssueId(),
					PageIndex.of(pageController.getPageNumber(), pageController.orientation));
		}
	}

	public final PresentationClass currentPresentationClass()
	{
		// Null until a model is loaded or retained; onStart relies on this to defer analytics.
		if (dataFragment.magazineModel == null) {
			return null;
		}
		return dataFragment.magazineModel.presentationClass;
	}

	@Subscribe
	public void transitionToNavView(final TransitionToNavViewEvent tnve)
	{
		String url = tnve.viewName;

		if (url.startsWith("mailto://")) {
			url = url.replace("://", ":");
		}

		if (Uri.parse(url).isOpaque()) {
			// Opaque URIs (such as mailto:) are opened in their own activity.
			final Intent intent = WebViewBuilder.createIntent(this, url);
			// Opaque URIs open in an activity started with the WebViewBuilder intent.
			startActivity(intent);
		} else {
			// Hierarchical URLs stay in the reader: the current page is told it is being left
			// before the content fragment opens the URL.
			final PageIndex page = PageIndex.of(pageController.getPageNumber(), pageController.orientation);
			// Tell the current page that we are leaving it
			pageController.postToPage(page, new LeavePageEvent(page));
			contentFragment.openUrl(url, false, tnve.animate);
		}
	}

	@Subscribe
	public void onRequestActionBar(final RequestActionBarEvent ev) {
		invalidateOptionsMenu();
		setupActionBar();
	}

	@Subscribe
	public void onTotalComplete(final IssuePreparerEvent.TotalCompleteEvent ev) {
		final String containerId = ev.containerId;
		// Only completion of the container being read drops the download receiver.
		if (containerId.equals(openingDefinition.getContainer().getContainerId())) {
			unregisterDownloadReceiver();
		}
	}

	private void unregisterDownloadReceiver() {
		// Null check plus reset makes repeated calls harmless.
		if (archiveDownloadReceiver != null) {
			Events.unregister(archiveDownloadReceiver);
			archiveDownloadReceiver = null;
		}
	}

	@Override
	@Subscribe
	public void onStorageFull(final StorageFullEvent ev) {
		super.onStorageFull(ev);
	}

	/**
	 * Tracks archive downloads for layout resources. Once every resource URL of a page has
	 * arrived, it parses that page's stack in the background.
	 */
	private class ArchiveDownloadEventReceiver
	{
		NIMReader reader;

		@Subscribe
		public void onDownloadEvent(final ArchiveDownloadEvents.DownloadReadyEvent ev)
		{
			final String url = ev.getJobId();
			final String archiveUrl = ev.job.uri.toString();

			// Jobs outside this model's layout URIs are ignored.
			if (!reader.layoutUris.contains(ev.getJobId())) {
				return;
			}

			final MagazineModel model = reader.pageController.magazine;
			PageIndex pageIndex = null;

			// The resource name is the text after the last slash, so a/b/page.html gives
			// page.html; the first page listing that name is used.
			final String resourceName = url.substring(url.lastIndexOf('/') + 1, url.length());

			for (final Map.Entry<PageIndex, Set<String>> entry : model.pageResources.entrySet()) {
				if (entry.getValue().contains(resourceName)) {
					pageIndex = entry.getKey();
					break;
				}
			}

			if (pageIndex != null) {
				final int expectedResourceCount = model.getResourceUrls(pageIndex).size();

				// A LinkedHashSet per page ignores repeated URLs, so a repeated event for the same
				// archive does not raise the count.
				if (!model.indexResources.containsKey(pageIndex)) {
					model.indexResources.put(pageIndex, new LinkedHashSet<String>());
				}

				model.indexResources.get(pageIndex).add(archiveUrl);

				// Parsing starts only when the collected archive count equals the page's expected
				// resource URL count, and only for a stack not yet ready.
				if (expectedResourceCount == model.indexResources.get(pageIndex).size()) {
					final PageStack stack = model.getStack(pageIndex);

					if (stack != null && !stack.ready) {
						// Names of the JavaScript resources from the string array are handed to
						// the page parser.
						final Set<String> resources = new HashSet<>(Arrays
								.asList(reader.getResources().getStringArray(R.array.js_resources)));

						// All resources of the page are available now, so parse its stack.
						final V4PageParser parser = new V4PageParser(pageIndex,
								(V4ResourceMapper) reader.contentManager.resourceMapper, model, resources, model.getPageResourcePaths(pageIndex));

						// Parsing runs on the AsyncTask thread pool. Parse errors are logged and
						// then signalled as an error on the stream.
						reader.disposables.add(Observable.create(new ObservableOnSubscribe<Object>() {
							@Override
							public void subscribe(final ObservableEmitter<Object> thing) {
								try {
									parser.parse(stack);
									thing.onNext(null);
								} catch (final ContentException ce) {
									Timber.d(ce);
									thing.onError(ce);
								}
							}
						}).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).subscribe());
					}
				}
			}
		}
	}

	@Override
	@Subscribe
	public void showExternalStorageRemovedSnackbar(final ExternalStorageAvailabilityChangeEvent event)
	{
		super.showExternalStorageRemovedSnackbar(event);
	}

	public final Float getScrollPosition(final PageIndex pageIndex) {
		// Positions are looked up by page index together with the page number the model gives for
		// it; the model must be loaded.
		return dataFragment.pageStates.getScrollPosition(pageIndex, dataFragment.magazineModel.getPageNumber(pageIndex));
	}

	public final void setScrollPosition(final PageIndex pageIndex, final float scrollPosition) {
		// Updates the in-memory page state, then upserts a page_state row keyed by container id
		// and page index.
		dataFragment.pageStates.setScrollPosition(pageIndex, dataFragment.magazineModel.getPageNumber(pageIndex), scrollPosition);

		// Put it on the database
		final EntitlementDatabase state = EntitlementDatabase.getInstance();
		final String containerId = openingDefinition.getContainer().getContainerId();

		// The row also stores the orientation's OS value and the time of saving in milliseconds.
		final ContentValues cv = new ContentValues();
		cv.put(PageStateTable.Columns.container_id.name(), containerId);
		cv.put(PageStateTable.Columns.page_index.name(), pageIndex.getIndex());
		cv.put(PageStateTable.Columns.orientation.name(), pageIndex.getOrientation().osVal);
		cv.put(PageStateTable.Columns.scroll_position.name(), scrollPosition);
		cv.put(PageStateTable.Columns.scroll_position_saved_timestamp.name(), System.currentTimeMillis());

		// The write runs on the database executor and its result is not observed, so the caller
		// does not wait for it.
		state.upsertObservable("page_state", cv,
				PageStateTable.Columns.container_id.name() + "=? AND " +
						PageStateTable.Columns.page_index.name() + "=?",
						containerId, Integer.toString(pageIndex.getIndex()))
				.subscribeOn(Schedulers.from(EntitlementDatabase.executor))
				.subscribe();
	}

	/**
	 * Lets other components register on this activity's private bus and receive its events.
	 */
	public final void registerBus(final Object object)
	{
		eventBus.register(object);
	}

	public final void unregisterBus(final Object object)
	{
		eventBus.unregister(object);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// The navigator gets the key first; the default handling runs only when the navigator does
		// not consume it.
		return navigator.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	/**
	 * Any subscriber that registers on the bus after the producer receives the current model
	 * immediately through getModel.
	 */
	static class ModelProducer {
		private final MagazineModel model;

		ModelProducer(final MagazineModel model) {
			this.model = model;
		}

		@Produce
		public MagazineModel getModel() {
			return model;
		}
	}

	/**
	 * A loaded bitmap refreshes the cover flow once one exists; failures are only logged.
	 */
	private final class BitmapHandler extends ImageManager.BitmapLoadedHandler {
		@Override
		public final void onBitmapFailed(final Object argument)
		{
			Timber.e("ImageLoadingHandler failed to load image");
		}

		@Override
		public final void onBitmapLoaded(final Object argument)
		{
			if (coverFlowAdapter != null) {
				coverFlowAdapter.notifyDataSetChanged();
			}
		}
	}

	@Subscribe
	public void onModelAvailable(final MagazineModel model)
	{
		// Sends the open event that onStart deferred because no model was loaded then.
		if (analyticsPending) {
			trackOpen();
		}

		try {
			final int requestedReaderOrientation = model.getRequestedOrientation();

			// An unspecified requested orientation lets the reader follow the device's current
			// orientation. Any other value is converted from its legacy form.
			if (requestedReaderOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				// activity is set to unspecified, user can freely rotate
				pageController.setOrientation(PageStack.Orientation.fromOsValue(getResources().getConfiguration().orientation));
			} else {
				pageController.setOrientation(PageStack.Orientation.fromLegacyValue(requestedReaderOrientation));
			}
		} catch (final IllegalStateException e) {
			Timber.d(e);

			// If the model cannot report an orientation, the reader falls back to the device's
			// current orientation.
			pageController.setOrientation(PageStack.Orientation.fromOsValue(getResources().getConfiguration().orientation));
		}

		// ETV Help overlay
		if (!Property.ETV_HELP_SHOWN.getBooleanDefault(NimApplication.getInstance()) && dataFragment.magazineModel.isEtvPresentation()
				&& contentFragment.isStandaloneArticle()) {
			// The ETV help overlay appears only for an ETV model shown as a standalone article,
			// and only while it has not been shown before. The chrome stays locked until the
			// overlay is dismissed.
			contentFragment.lockChrome();

			// 5 dp converted to pixels; at a density of 2.0 this is 10 px.
			final float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, getResources()
					.getDisplayMetrics());

			helpOverlay = HelpOverlay.show((FrameLayout) findViewById(R.id.root_layout), pixels,
					new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(final DialogInterface dialog) {
							// Marks the help as shown so it never appears again. The reference is
							// cleared so closeTopLayer stops treating the overlay as open.
							Property.ETV_HELP_SHOWN.setBoolean(true);
							helpOverlay = null;
							contentFragment.unlockChromeAndScheduleHide(true);
						}

					});
		}
	}

	@Override
	protected final boolean hasNetworkMenu() {
		return false;
	}
}
