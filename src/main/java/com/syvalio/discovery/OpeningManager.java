package com.syvalio.discovery;

import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.reader.open.AbsReaderOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.IssueOpeningDefinition;
import com.syvalio.discovery.content.loader.v4.V4MetablockParser;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.dialog.CellularDataDialog;
import com.syvalio.discovery.dialog.ContentVersionErrorDialog;
import com.syvalio.discovery.dialog.ContentVersionErrorLeaveBehindDialog;
import com.syvalio.discovery.dialog.UpsellDialog;
import com.syvalio.discovery.event.CellularDataOverrideEvent;
import com.syvalio.discovery.event.ContainerDownloadErrorEvent;
import com.syvalio.discovery.event.ContentMismatchEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.IssuePreparerEvent;
import com.syvalio.discovery.event.MetablockCompleteEvent;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.event.OpenCompleteEvent;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.repository.ArticleNotFoundException;
import com.syvalio.discovery.repository.IssueNotFoundException;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.utils.Optional;
import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Locale;

import timber.log.Timber;

/**
 * OpeningManager is responsible for ensuring the right steps are taken when downloading and opening
 * {@link Issue}s or {@link StandaloneArticle}s.
 * <p>
 * Responsibilities:
 * 1. Ensure the full {@link Container} object is in place before continuing.
 * 2. Show the unlimited upsell screen when needed.
 * 3. Check connectivity (asking about cellular data if needed) and begin a download.
 * 4. If the content can be opened, verify its version support and open the reader.
 */
public class OpeningManager {

    /**
     * The listener is held weakly, so it can be collected at any time; every use goes through
     * getListener() and skips the call when it returns null.
     */
    private final WeakReference<OpenResultListener> listenerRef;
    CompositeDisposable disposables;
    private boolean finished = false;
    PresentationClass presentationClass;
    private long lastErrorTimestamp;
    AbsReaderOpeningDefinition definition;
    private WeakReference<FragmentActivity> activityRef;
    /**
     * At most one opening is tracked at a time. open() finishes the previous manager before
     * storing a new one here.
     */
    static volatile OpeningManager instance;

    /**
     * @param activity which is requesting the document be opened
     * @param definition the document addressed by this opening
     * @param listener with which to notify the opening was successful or that it failed
     */
    private OpeningManager(FragmentActivity activity, AbsReaderOpeningDefinition definition,
            final OpenResultListener listener) {
        // Registration happens before any work starts. Every path must end in finish(), or this
        // manager stays subscribed to events.
        Events.register(this);
        this.activityRef = new WeakReference<>(activity);
        this.definition = definition;
        OpenResultListener listener1 = listener;
        if (listener1 == null) {
            listener1 = new OpenResultListener() {
                @Override
                public void onSuccess() {
                    // NOOP
                }

                @Override
                public void onError(Throwable e) {
                    Timber.d(e, "Unable to open %s", definition);
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // Only not-found errors, thrown directly or as the immediate cause, reach the
                    // user as a snackbar. Any other error is only logged.
                    if (e instanceof IssueNotFoundException || e.getCause() instanceof IssueNotFoundException) {
                        BaseActivity.showSnackbarFromResource(activity, R.string.message_read_level_restriction);
                    } else if (e instanceof ArticleNotFoundException || e.getCause() instanceof ArticleNotFoundException) {
                        BaseActivity.showSnackbarFromResource(activity, R.string.message_library_read_level_restriction);
                    }
                }
            };
        }
        this.listenerRef = new WeakReference<>(listener1);
        this.disposables = new CompositeDisposable();
    }

    /**
     * Equivalent to a simple static constructor.
     * @return empty {@link Optional}
     */
    static final Optional emptyOptional() {
        // The value is null. It serves as a single placeholder item so that onNext fires whether
        // or not a fetch was needed.
        return new Optional(null);
    }

    /**
     * Starts the reader activity, or the reader help activity when an issue is opened for the
     * first time on a non-phone device.
     */
    final void startReader() {
        Timber.d("%s startReaderOrHelp", this);
        FragmentActivity activity;
        // The help variant is used only when all three hold: the device is not a phone, an issue
        // is being opened, and readerHasRun is still false.
        if (NimEnv.isPhone() || !(definition instanceof IssueOpeningDefinition) ||
                Property.readerHasRun.getBooleanDefault(NimApplication.getInstance())) {
            Timber.d("%s startReader", this);
            // Falls back to the current activity if the requesting one is gone. If there is none,
            // nothing is launched, but the listener still gets onSuccess and the manager finishes.
            if (getActivity() == null) {
                activity = BaseActivity.getCurrentActivity();
            } else {
                activity = getActivity();
            }
            if (activity != null) {
                NIMReader.launchForResult(activity, definition, presentationClass);
            }
        } else {
            Timber.d("%s startHelp", this);
            if (getActivity() == null) {
                activity = BaseActivity.getCurrentActivity();
            } else {
                activity = getActivity();
            }
            if (activity != null) {
                NIMReader.launchWithHelp(activity, definition, presentationClass);
            }
        }
        if (getListener() != null) {
            getListener().onSuccess();
        }
        finish();
    }

    /**
     * Ends the opening process and unregisters event listeners.
     */
    final void finish() {
        Timber.d("%s finish", this);
        // Only the first call posts this event, because definition is cleared below and later
        // calls see null.
        if (this.definition != null && this.definition.getContainer() != null) {
            Events.postOnMainThread(new OpenCompleteEvent(definition.getContainer().getContainerId()));
        }
        // The guard keeps unregister and dispose to a single run, even when finish() is called
        // repeatedly.
        if (!this.finished) {
            Events.unregister(this);
            this.disposables.dispose();
            this.finished = true;
        }
        this.definition = null;
        this.activityRef = null;
        instance = null;
    }

    /**
     * Helper method to verify the given event applies to the same {@link Container} being opened by
     * this {@link OpeningManager}.
     *
     * @param event to consider
     * @return true if it matches
     */
    private boolean matchesContainer(IssuePreparerEvent event) {
        // Both the type and the id must match. A null container never matches, so events arriving
        // before the container is set are ignored.
        return (this.definition.getContainer() != null
                        && this.definition.getContainer().getContainerType() == event.getContainerType()
                && this.definition.getContainer().getContainerId().equals(event.containerId));
    }

    /**
     * Our {@link Container} now has a metablock.  We can now either launch it or keep going, based on
     * the value of {@link MetablockCompleteEvent#complete}.
     *
     * @param event matching our container
     */
    @Subscribe
    public void onMetablockComplete(final MetablockCompleteEvent event) {
        if (matchesContainer(event)) {
            Timber.d("%s onMetablockComplete %s", this, event);
            // Stored before the fetch, so startReader() launches with this event's presentation
            // class.
            this.presentationClass = event.presentationClass;
            // The fetch runs on the pool thread and the result is applied on the main thread. The
            // subscription is disposed by finish(), which drops a result that arrives after the
            // opening ended.
            this.disposables.add(this.definition.getContainer().getFullObject()
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(optional -> {
                        definition.setContainer(optional.value);
                        // An incomplete metablock only refreshes the container, and the manager
                        // keeps waiting for further events.
                        if (event.complete) {
                            startReader();
                        }
                    }, throwable -> {
                        notifyFailure(throwable);
                        finish();
                    }));
        }
    }

    /**
     * The content version does not match; inform the user if there's an active activity.
     *
     * @param event matching our container
     */
    @Subscribe
    public void onContentVersionMismatch(ContentMismatchEvent event) {
        if (matchesContainer(event) && isActivityActive()) {
            Timber.d("%s onContentVersionMismatch", this);
            // The dialog chosen depends on the platform SDK level compared with Jelly Bean, the same
            // test openContainer uses to skip the version check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ContentVersionErrorLeaveBehindDialog
                        .newInstance(definition.getContainer().getContainerId())
                        .show(getActivity().getSupportFragmentManager(), "ContentVersionMismatch");
            } else {
                new ContentVersionErrorDialog().show(
                        getActivity().getSupportFragmentManager(), "ContentVersionMismatch");
            }
        }
        // This runs for every mismatch event matching our container, whether or not a dialog
        // was shown.
        if (matchesContainer(event)) {
            finish();
        }
    }

    /**
     * Opens the reader when the leave behind event for our {@link Container} says so.
     *
     * @param event matching our container
     */
    @Subscribe
    public void onLeaveBehindEvent(final IssuePreparerEvent.LeaveBehindEvent event) {
        // An event with leaveBehind false is ignored, and the opening stays in progress.
        if (matchesContainer(event) && event.leaveBehind) {
            Timber.d("%s onLeaveBehindEvent", this);
            startReader();
        }
    }

    /**
     * Something has gone amiss; this pops up an error message if there's an active activity
     * and informs the listener.
     *
     * @param event matching our container
     */
    @Subscribe
    public void onIssuePrepareError(final IssuePreparerEvent.ErrorEvent event) {
        if (matchesContainer(event)) {
            Timber.d("%s onIssuePrepareError", this);
            if (isActivityActive()) {
                final int errorCode = event.errorCode;
                final long current = SystemClock.elapsedRealtime();
                // User messages are limited to one per 10 s, measured on the monotonic elapsed
                // clock. Example: errors at 20 000 and 25 000 ms show once; another at 31 000 ms
                // shows again.
                if (current - this.lastErrorTimestamp > 10000L) {
                    this.lastErrorTimestamp = current;
                    Timber.d(">>> Issue [%s] download has generated an error: >>> %d", event.containerId,
                            event.errorCode);
                    // INSUFFICIENT_SPACE gets no message from here. Every other code gets either
                    // the offline message or the generic toast.
                    if (errorCode == ErrorCodes.OFFLINE.code) {
                        BaseActivity.showMessage(getActivity(), R.string.error_offline);
                    } else if (errorCode != ErrorCodes.INSUFFICIENT_SPACE.code) {
                        // For simple download errors, issue generic error.
                        Toast.makeText(getActivity(), R.string.error_downloading, Toast.LENGTH_LONG).show();
                    }
                }

            }
            // The listener is told and the opening ends whether or not any message was shown.
            notifyFailure(new Exception("Issue preparation error: " + event));
            finish();
        }
    }

    /**
     * This {@link Container} cannot be opened due to lack of entitlement.
     * If there's an activity, complain to the user, then inform the listener.
     *
     * @param event should be for our container only
     */
    @Subscribe
    public void onIssueNotEntitled(final IssuePreparerEvent.NotEntitledEvent event) {
        if (matchesContainer(event)) {
            Timber.d("%s onIssueNotEntitled", this);
            if (isActivityActive()) {
                Toast.makeText(getActivity(), R.string.error_entitlement, Toast.LENGTH_LONG).show();
            }
            notifyFailure(new Exception("Issue not entitled: " + event));
            finish();
        }
    }

    /**
     * Handles the user's cellular data choice for our {@link Container}.
     *
     * @param event should be for our container only
     */
    @Subscribe
    public void onCellularDataOverrideEvent(final CellularDataOverrideEvent event) {
        // This compares the event's magazineId with our container id instead of using
        // matchesContainer. The container must be non-null here.
        if (event.magazineId.equals(definition.getContainer().getContainerId())) {
            switch (event.permission) {
                case NO_CELLULAR_THIS_TIME: {
                    // Without cellular this time, the content opens only if a metablock is already
                    // present. Otherwise the opening fails.
                    if (definition.getContainer().hasMetablock(presentationClass)) {
                        startReader();
                    } else {
                        notifyFailure(new Exception("Cellular radio unavailable and no metablock."));
                        finish();
                    }
                    break;
                }
                case ALL_MAGAZINES_USE_CELLULAR:
                case THIS_MAGAZINE_USES_CELLULAR: {
                    if (event.magazineId.equals(definition.getContainer().getContainerId())) {
                        if (event.enabled) {
                            // Neither branch finishes the manager. The download's later events
                            // decide the outcome.
                            IssuePreparationService.queueCloudDownload(definition.getContainer(), true);
                        } else {
                            IssuePreparationService.startDownload(definition.getContainer(), true);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * If the download of our {@link Container} failed, we let the caller know, cancel it and finish.
     *
     * @param event should be for our container only
     */
    @Subscribe
    public void onContainerDownlaodErrorEvent(final ContainerDownloadErrorEvent event) {
        if (event.containerId.equals(definition.getContainer().getContainerId())) {
            notifyFailure(event.error);
            // The service's work for this id is cancelled before finishing, so no further events
            // arrive for it.
            IssuePreparationService.cancelIssue(event.context, event.containerId);
            finish();
        }
    }

    /**
     * Alias to {@link #open(FragmentActivity, AbsReaderOpeningDefinition, OpenResultListener)}
     * that defaults to null {@link OpenResultListener}.
     *
     * @param definition for the target {@link Container} to open
     */
    public static void open(final FragmentActivity activity,
            final AbsReaderOpeningDefinition definition) {
        open(activity, definition, null);
    }

    /**
     * Starts the opening process by scheduling ourselves to kickoff the open when all available
     * {@link Container} objects are ready to be pulled from.
     *
     * @param definition for the target {@link Container} to open
     * @param listener   to notify when the opening process finished
     */
    public static void open(final FragmentActivity activity,
            final AbsReaderOpeningDefinition definition, final OpenResultListener listener) {
        // The previous opening ends without its listener being told of any failure.
        if (instance != null) {
            instance.finish();
        }
        final OpeningManager manager = new OpeningManager(activity, definition, listener);
        instance = manager;
        // We need to prime our container and then kick things off.
        // IF we already have it, kickoff right away.
        // IF we DO NOT have it, fetch the full object and set it first.
        Observable<Optional> containerObservable;
        // The definition and its container must be non-null.
        if (!manager.definition.getContainer().isFullObject()) {
            // setContainer runs on the pool thread here, because doOnNext sits before observeOn.
            containerObservable = manager.definition.getContainer().getFullObject()
                    .doOnNext(containerOptional -> manager.definition.setContainer(containerOptional.value))
                    .map(o -> OpeningManager.emptyOptional());
        } else {
            containerObservable = Observable.defer(() -> Observable.just(OpeningManager.emptyOptional()));
        }

        // The subscription is added to the manager's disposables, so a finish() before the result
        // arrives drops it.
        manager.disposables.add(containerObservable
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                // Both paths emit a single item, so onNext runs whether or not a fetch was needed.
                .subscribeWith(new DisposableObserver() {
                    @Override
                    public void onComplete() {
                        // Intentional no-op.
                    }

                    @Override
                    public void onError(Throwable e) {
                        Throwable cause = e.getCause();
                        ArticleNotFoundException articleException = null;
                        if (e instanceof ArticleNotFoundException) {
                            articleException = (ArticleNotFoundException) e;
                        } else if (cause instanceof ArticleNotFoundException) {
                            articleException = (ArticleNotFoundException) cause;
                        }
                        // A permission-denied article still continues to openContainer with the
                        // article carried by the exception. Every other error fails the opening.
                        if (articleException != null && articleException.permissionDenied) {
                            manager.definition.setContainer(articleException.article);
                            openContainer(manager);
                            return;
                        }
                        manager.notifyFailure(e);
                        manager.finish();
                    }

                    @Override
                    public void onNext(Object o) {
                        openContainer(manager);
                    }
                }));
    }

    /**
     * This method will cancel any CURRENT opening for the given {@link Container} ID.
     *
     * @param downloadId which is tied to the container being opening we want to cancel
     */
    public static void cancel(final String downloadId) {
        if (instance != null &&
                instance.definition.getContainer().getContainerId().equals(downloadId)) {
            instance.finish();
            instance = null;
        }
    }

    /**
     * @param containerId to consider
     * @return true if this instance is either starting or in progress opening for {@link Container} represented by given download ID
     */
    public static boolean isOpeningFor(final String containerId) {
        // The definition is null once the instance has finished.
        return instance != null && instance.definition != null &&
                instance.definition.getContainer().getContainerId().equals(containerId);
    }

    /**
     * @return true if there's an activity and it appears to be useful for conversation
     */
    final boolean isActivityActive() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The activity is assumed to be a BaseActivity, and any other type fails this cast.
            // Dialog fragments cannot be shown after state is saved, so stopped or saved
            // activities count as inactive.
            BaseActivity baseActivity = (BaseActivity) activity;
            return !baseActivity.stopped && !baseActivity.stateSaved;
        }
        return false;
    }

    /**
     * Alert the opener there was an error and things aren't looking good.
     *
     * @param e to complain about
     */
    private void notifyFailure(final Throwable e) {
        if (getListener() != null) {
            getListener().onError(e);
        }
        // Posted even when no listener remains.
        Events.postOnMainThread(new NotifyLibraryOfChangeEvent());
    }

    /**
     * @return the {@link FragmentActivity} which instantiated this reader session
     */
    final FragmentActivity getActivity() {
        if (this.activityRef == null) {
            return null;
        }
        return this.activityRef.get();
    }

    /**
     * @return the {@link OpenResultListener} provided to this class to call when the reference is valid.
     */
    private OpenResultListener getListener() {
        if (this.listenerRef == null) {
            return null;
        }
        return this.listenerRef.get();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "OpenManager [ %s // P: %s ]", definition, presentationClass);
    }

    /**
     * Once all our {@link Container} bits are in place we can start the actual opening process.
     *
     * @param manager whose container is being opened
     */
    private static void openContainer(final OpeningManager manager) {
        // This finishes without notifying the listener.
        if (manager.getActivity() == null) {
            // Without an activity there is nothing to open the reader from.
            manager.finish();
            return;
        }

        // When the upsell is shown, it replaces the opening entirely.
        if (UpsellDialog.showUpsellForContainer(manager.getActivity(), manager.definition.getContainer())) {
            OpeningManager.instance.finish();
            return;
        }

        Container container = manager.definition.getContainer();
        ContentStatus status = container.getContentStatus();
        PresentationClass primary = status.getPrimaryPresentationClass();

        // Example: there is no primary class, the preferred class is ETV, and there is no ETV
        // metablock. If any metablock exists, DFT is used; if none exists, the preferred ETV
        // stays.
        if (primary == null && container.getPreferredPresentationClass() == PresentationClass.ETV
                && !status.hasMetablock(PresentationClass.ETV)) {
            if (status.hasMetablock()) {
                primary = PresentationClass.DFT;
            }
        }
        manager.presentationClass = primary != null ? primary : container.getPreferredPresentationClass();
        Timber.d("%s starting reader (%s)", manager,
                status.getState(manager.presentationClass));
        boolean shouldDownload = true;

        // Incomplete content needs a connection; on cellular the user may be asked first.
        if (ContentStatus.State.COMPLETE != status.getState(manager.presentationClass)) {
            if (!NetworkStateMonitor.isNetworkConnected()) {
                shouldDownload = false;
                BaseActivity.showMessage(manager.getActivity(), R.string.error_offline);
            } else if (NetworkStateMonitor.isOnMobile3G()) {
                boolean showCompleteMessageAndContinue =
                        container.getContentStatus().getState(manager.presentationClass)
                                == ContentStatus.State.COMPLETE;
                // This is true when the activity is not a BaseActivity or is stopped.
                boolean useNonAppCompatActivity = !(manager.getActivity() instanceof BaseActivity)
                        || ((BaseActivity) manager.getActivity()).stopped;
                // If the cellular data dialog is shown for an issue, the user's choice decides.
                if (container instanceof Issue &&
                        CellularDataDialog.showIfNeeded(manager.getActivity().getSupportFragmentManager(),
                                container.getContainerId(),
                                showCompleteMessageAndContinue, false,
                                useNonAppCompatActivity)) {
                    // The opening stays open. The user's choice arrives as a
                    // CellularDataOverrideEvent.
                    return;
                }
            }
            if (shouldDownload) {
                // The second argument is true only for standalone articles.
                IssuePreparationService.startDownload(container, container instanceof StandaloneArticle);
            }
        }

        // Content that already has progress opens even while its download continues.
        if (status.hasProgress(manager.presentationClass)) {
            Timber.d("%s doDownload - hasMetablock", manager);
            // Newer platform versions need no content version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                manager.startReader();
                return;
            }
            try {
                boolean versionSupported = V4MetablockParser.get(manager.definition.getContainer(),
                        manager.presentationClass).verifyVersionSupport();
                if (versionSupported) {
                    manager.startReader();
                } else {
                    if (manager.isActivityActive()) {
                        ContentVersionErrorLeaveBehindDialog
                                .newInstance(manager.definition.getContainer().getContainerId())
                                .show(manager.getActivity().getSupportFragmentManager(),
                                        "ContentVersionMismatch");
                    } else {
                        manager.notifyFailure(
                                new Exception("Version support missing and no UI to complain on."));
                    }
                }
            } catch (Exception ex) {
                Timber.e(ex, "Error verifying content version");
            }
        } else if (!shouldDownload) {
            manager.notifyFailure(new Exception("Issue incomplete and unopenable."));
            manager.finish();
        }
    }

    /**
     * Exactly one of these is called per opening, unless the listener has been collected or the
     * opening ends through openContainer's early finishes or cancel().
     */
    public interface OpenResultListener {
        /**
         * When we're cleared to open the {@link IssueOpeningDefinition} we call this.
         */
        void onSuccess();
        /**
         * Called if the opening definition could not be fulfilled or other error happens.
         *
         * @param e which threw the error.
         */
        void onError(Throwable e);
    }
}
