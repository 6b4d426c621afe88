/*
 * Runs queued content downloads one at a time as a prioritized intent service, keeping the queue
 * as download-command rows reached through the content resolver and EntitlementDatabase. Static
 * helpers insert or update those rows on the single-threaded queueExecutor and then start the
 * service. handleIntent acts on the intent's action and, unless told otherwise, calls
 * checkForWork, which walks the queue in type, priority and sort order until prepareCommand
 * accepts a command. prepareCommand either fetches a metablock first through MetablockTask or
 * hands the container straight to a preparer. A TotalCompleteEvent later reaches finishDownload,
 * which drops the row and may start the service again for the next one. Shared state lives in the
 * static instance and its currentCommand, so static callers can inspect and cancel the running
 * download.
 */
package com.syvalio.discovery.service.issue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.NIMIntent;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.task.MetablockTask;
import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.IssueStorage;
import com.syvalio.discovery.db.DbUtil;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.event.CellularDataOverrideEvent;
import com.syvalio.discovery.event.ContentMismatchEvent;
import com.syvalio.discovery.event.DownloadStatusChangedEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.ExternalStorageAvailabilityChangeEvent;
import com.syvalio.discovery.event.IssuePreparerEvent;
import com.syvalio.discovery.event.MetablockCompleteEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.metrics.DownloadPerformanceMetricTask;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.PriorityIntentService;
import com.syvalio.discovery.service.Trigger;
import com.syvalio.discovery.service.download.NetworkType;
import com.syvalio.discovery.service.download.Priority;
import com.syvalio.discovery.service.notification.NotificationUtils;
import com.syvalio.discovery.service.storage.ArticleStorageCleaningService;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.utils.SerializablePair;
import com.syvalio.discovery.utils.StringUtil;
import com.squareup.otto.Subscribe;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.HttpException;

import timber.log.Timber;

public class IssuePreparationService extends PriorityIntentService {

    private static final String TAG = StringUtil.buildLogTag(IssuePreparationService.class);
    /**
     * Set in onCreate so static methods can reach the running service's currentCommand; every
     * static reader checks it for null because nothing assigns it before the service is first
     * created.
     */
    static IssuePreparationService instance;

    /**
     * Both executors are single-threaded, so tasks on each run one at a time in submission order;
     * queueExecutor orders the download-command writes made by saveCommand, deleteIssueContent,
     * queueProgressiveDownload and similar helpers, while cleanupExecutor keeps content removal
     * off that queue.
     */
    static ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();
    static ExecutorService queueExecutor = Executors.newSingleThreadExecutor();

    /**
     * The command being prepared or downloaded; null means idle, which is how checkForWork decides
     * whether to pick a new command. cancelCurrentDownload and finishDownload clear it.
     */
    DownloadCommand currentCommand;

    /**
     * Kept so that onDestroy and cancelCurrentDownload can cancel a metablock fetch still in
     * flight.
     */
    MetablockTask metablockTask;

    /**
     * Built in startPreparer for currentCommand's container; it stays null while a metablock is
     * still downloading or after preparation threw.
     */
    private V4IssuePreparer preparer;

    /**
     * Returns the container id of the running download, or null when the service was never created
     * or is idle.
     */
    public static String getCurrentIssueId() {
        if (instance != null && instance.currentCommand != null) {
            return instance.currentCommand.containerId;
        }
        return null;
    }

    /**
     * Returned from onBind; LocalBinder declares no members, so binding offers nothing beyond the
     * Binder itself.
     */
    private final LocalBinder binder = new LocalBinder();
    /**
     * Container loaded by the most recent prepareCommand call, even one that then returned false;
     * startPreparer and the metablock success callback read it, so it must be set before either
     * runs.
     */
    Container container;

    public IssuePreparationService() {
        super(TAG);
    }

    /**
     * Reacts only to changes of the cellular-data setting, re-checking whether the current
     * download may continue on the present network.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (Property.CELLULAR_DATA_ENABLED.name().equals(key)) {
                onNetworkChanged();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before registering for events so handlers and static helpers already see this
        // service as the live instance.
        instance = this;
        Events.register(this);
        Property.registerListener(this, preferenceListener);
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps event and preference callbacks from reaching a service that is
        // shutting down; the metablock fetch and preparer are then stopped.
        Events.unregister(this);
        Property.unregisterListener(this, preferenceListener);

        if (metablockTask != null) {
            metablockTask.cancel(true);
        }

        if (preparer != null) {
            preparer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs the full removal off the caller's thread on cleanupExecutor, after any cleanup tasks
     * already queued there.
     */
    public static void removeFutureIssuesAsync() {
        cleanupExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeFutureIssues();
            }
        });
    }

    /**
     * Fully removes each issue EntitlementDatabase reports a storage location for, passing the
     * pair's first value as the id and its second as the product key.
     */
    public static void removeFutureIssues() {
        for (Pair<String, String> issueStorageLocation : EntitlementDatabase.getInstance().getIssueStorageLocations()) {
            removeIssue(issueStorageLocation.first, issueStorageLocation.second, true);
        }
    }

    /**
     * Queues a low-priority automated download for the latest issue of each auto-download title
     * whose latest issue differs from its latest downloaded one, then starts the service. The work
     * runs on queueExecutor so these inserts stay ordered with the other queue writes.
     */
    public static void checkForAutoDownload(final Trigger trigger) {

        queueExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Find newest non-downloaded issue of all titles with auto-download enabled
                String selection = TitleTable.Columns.is_auto_download + "!=0 AND "
                        + TitleTable.Columns.latest_issue_id + "!=" + TitleTable.Columns.latest_downloaded_issue_id;
                // Rows come back newest cover date first, and commands are inserted in that order.
                Cursor cursor = NimApplication.getInstance().getContentResolver().query(
                        IssueContract.titlesUri,
                        new String[]{TitleTable.Columns.latest_issue_id.name()},
                        selection,
                        null,
                        IssueContract.Title.latestCoverSortDate + " DESC");
                try {

                    // A null cursor or an empty result ends the task without starting the service.
                    if (cursor == null || !cursor.moveToFirst()) {
                        Timber.d("checkForAutoDownload nothing to auto download");
                        return;
                    }

                    // Re-queue all of the auto-downloads...
                    int count = 0;
                    do {
                        // Uses the default presentation class and 0 as the third argument; a PUSH
                        // trigger yields AUTOMATED_PUSH and any other trigger AUTOMATED, which
                        // matters later because prepareCommand's first mobile-data check drops
                        // only AUTOMATED commands that lack an override.
                        DownloadCommand command = new DownloadCommand(String.valueOf(DbUtil.getLong(cursor, TitleTable.Columns.latest_issue_id.name())),
                                PresentationClass.defaultPresentationClass(),
                                0,
                                trigger == Trigger.PUSH ? DownloadCommand.DownloadType.AUTOMATED_PUSH : DownloadCommand.DownloadType.AUTOMATED,
                                Priority.LOW);
                        // A null result is logged and not counted; the loop continues with the
                        // next title either way.
                        Uri uri = NimApplication.getInstance().getContentResolver().insert(
                                IssueContract.downloadCommandUri,
                                command.toContentValues(true));
                        if (uri != null) {
                            count++;
                            Timber.d("checkForAutoDownload queueED auto download for %s", command.containerId);
                        } else {
                            Timber.d("checkForAutoDownload failed queue auto download for %s", command.containerId);
                        }

                    } while (cursor.moveToNext());

                    Timber.d("checkForAutoDownload queued %d downloads", count);
                    // Started even if every insert failed, so rows already in the queue still get
                    // picked up.
                    startIssueDownloadService();

                    if (count > 0) {
                        UserAnalytics.getInstance().trackCountEvent(UserAction.AUTODOWNLOAD_PUSH_QUEUE, cursor.getCount());
                    }
                } catch (SQLiteException e) {
                    // SQLite failures during the query or the inserts are logged and end the task;
                    // the finally block still closes the cursor.
                    Timber.d(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Deletes the issue's content through Issue.delete, passing the negation of isFullRemove. A
     * full removal also clears thumbnails under each presentation class and deletes the issue row.
     * Any exception is logged and swallowed, so callers never see a failure.
     */
    public static void removeIssue(final String issueId,
                                   String productKey, boolean isFullRemove) {

        try {
            Issue.delete(issueId, productKey, !isFullRemove);

            if (isFullRemove) {
                EntitlementDatabase db = EntitlementDatabase.getInstance();
                try {
                    // Builds an IssueStorage for every presentation class so thumbnails stored
                    // under any class for this id and product key are cleared.
                    for (PresentationClass pc : PresentationClass.values()) {
                        IssueStorage issueStorage = new IssueStorage(
                                issueId,
                                pc,
                                productKey);
                        issueStorage.clearThumbnails();

                        db.database.delete(
                                "issue", IssueTable.Columns._id.name() + "=?",
                                new String[]{issueId});
                    }
                } catch (SQLException e) {
                    Timber.e(e, "Could not delete issue %s", issueId);
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Error removing issue from future.");
        }
    }

    /**
     * Looks up the article's storage location and deletes the article; every exception is logged
     * and swallowed.
     */
    public static void removeStandaloneArticles(final String articleId) {
        try {
            StandaloneArticle.delete(
                    articleId,
                    EntitlementDatabase.getInstance().getStorageLocation(articleId));
        } catch (Exception e) {
            Timber.e(e, "Error removing issue from future.");
        }
    }

    @Override
    protected final void handleIntent(Intent intent) {
        NIMIntent nimIntent = NIMIntent.fromAction(intent.getAction());

        // Done before any other work because a service started with startForegroundService must
        // call startForeground promptly.
        if (intent.getBooleanExtra("setForeground", false)) {
            setForeground();
        }

        switch (nimIntent) {

            case ISSUE_DOWNLOAD:
                // We can either be expecting another command lined up and we upgrade the ongoing or we are preparing download of different issue in which case we cancel ongoing download
                DownloadCommand command = intent.getParcelableExtra("command");
                if (command != null) {
                    // Only PROGRESSIVE commands affect the running download. Example: current
                    // command AUTOMATED for id A plus a PROGRESSIVE command for A upgrades it in
                    // place with the new priority; the same command for id B cancels A, and
                    // checkForWork below then picks from the queue.
                    if (command.downloadType == DownloadCommand.DownloadType.PROGRESSIVE) {
                        if (currentCommand != null) {
                            if (!currentCommand.containerId.equals(command.containerId)) {
                                cancelCurrentDownload(currentCommand.containerId);
                            } else if (currentCommand.downloadType != DownloadCommand.DownloadType.PROGRESSIVE) {
                                currentCommand.downloadType = DownloadCommand.DownloadType.PROGRESSIVE;
                                currentCommand.priority = command.priority;
                            }
                        }
                    }
                }
                break;
            case ISSUE_CANCEL:
                // Cancels only when this id is the current download; any other id leaves the
                // service unchanged.
                String issueId = intent.getStringExtra("issueId");
                cancelCurrentDownload(issueId);
                break;
            case ARCHIVE_DOWNLOAD:
                // Priority defaults to 1 when the extra is absent.
                ArchiveDescriptor archive = intent.getParcelableExtra("archive");
                int priority = intent.getIntExtra("archivePriority", 1);
                Set<ArchiveDescriptor> archives = new HashSet<>();
                archives.add(archive);

                // An archive for another container is ignored while a download is running, so the
                // current container's work is not interrupted.
                if (currentCommand != null && !currentCommand.containerId.equals(archive.getContainerId())) {
                    break;
                }

                // With no preparer for this container, the intent's command is prepared right away
                // so the archive can go to the new preparer. saveCommand only queues its write, so
                // prepareCommand runs before the row is stored. If preparer is still null
                // afterwards, for instance while a metablock is fetched, enqueueArchives throws
                // NullPointerException, which is caught and logged.
                if (preparer == null || !preparer.isForContainer(archive.getContainerId())) {
                    DownloadCommand command1 = intent.getParcelableExtra("command");
                    saveCommand(command1, false);
                    prepareCommand(command1);

                    try {
                        preparer.enqueueArchives(archives, new Priority(priority), true);
                        Timber.d("Got preparer after issueDownload for archive %s", archive);
                    } catch (NullPointerException e) {
                        Timber.d(e, "Preparer still null after issueDownload for archive %s", archive);
                    }
                } else {
                    Timber.d("Preparer is okay for archive %s", archive);
                    preparer.enqueueArchives(archives, new Priority(priority), true);
                }

                break;
            case STORAGE_SCRUB:
                // Cleanup is delegated to a new StorageCleaningService object, run on this
                // intent's thread with this service as context.
                StorageCleaningService storageCleaningService = new StorageCleaningService();
                storageCleaningService.handleCleanupIntent(this, intent, nimIntent);
                break;

            case ARTICLE_STORAGE_SCRUB:
                ArticleStorageCleaningService cleaningService = new ArticleStorageCleaningService();
                // FileSize defaults to 0 bytes.
                long requiredSpace = intent.getLongExtra("FileSize", 0);
                // Recalculated first so hasSpaceFor and the margin read below see current values.
                ArticleStorageCleaningService.recalculateStorageMargin();
                boolean dataFits = ArticleStorageCleaningService.hasSpaceFor(requiredSpace);

                long cleanupRequirement;
                // Amount to free: nothing if the data fits; otherwise the shortfall plus 26214400
                // bytes when the margin is negative, or 26214400 alone. Example: margin -1000
                // gives 1000 + 26214400 = 26215400.
                if (dataFits) {
                    cleanupRequirement = 0;
                } else if (ArticleStorageCleaningService.storageMargin < 0) {
                    cleanupRequirement = ((-1 * ArticleStorageCleaningService.storageMargin) + 26214400L);
                } else {
                    cleanupRequirement = 26214400L;
                }

                long spaceRecovered = cleaningService.freeArticleSpace(cleanupRequirement);
                // The running flag is cleared whether or not enough space was freed.
                ArticleStorageCleaningService.cleanupRunning.set(false);

                // An extra download start is requested only when nothing needed freeing or at
                // least the requested amount was recovered.
                if(cleanupRequirement == 0 || (spaceRecovered >= cleanupRequirement)) {
                    startIssueDownloadService();
                }

                Timber.e("Article storage cleanup finished.  Cleaned [%9s]", StringUtil.formatBytes(spaceRecovered));
                break;
            default:
                break;
        }

        // Defaults to true; only intents that pass false skip the queue scan.
        if (intent.getBooleanExtra("checkForWork", true)) {
            checkForWork();
        }
    }

    /**
     * Cancels the running download, then deletes every queued row directly on the caller's thread
     * rather than on queueExecutor, and posts a change event for the library.
     */
    public static void clearDownloadQueue() {
        if (instance != null && instance.currentCommand != null) {
            instance.cancelCurrentDownload(instance.currentCommand.containerId);
        }
        EntitlementDatabase.getInstance().database.delete("download_command", null, null);
        Events.postOnMainThread(new NotifyLibraryOfChangeEvent());
    }

    /**
     * Ignores ids other than the current download. Cancelling the preparer and the metablock fetch
     * and clearing currentCommand lets checkForWork choose a new command; the queued row itself is
     * left in the table.
     */
    final void cancelCurrentDownload(String issueId) {
        if (isCurrentIssue(issueId)) {
            if (preparer != null) {
                preparer.cancel();
                preparer = null;
            }
            if (metablockTask != null) {
                metablockTask.cancel(true);
            }
            currentCommand = null;
        }
    }

    /**
     * Sends ISSUE_DOWNLOAD without a command, so handleIntent only runs checkForWork. On Android O
     * and later with the app in the background and no storage transfer running, it starts in the
     * foreground and the setForeground extra makes the service call startForeground.
     */
    public static void startIssueDownloadService() {
        Intent intent = NIMIntent.ISSUE_DOWNLOAD.createIntent(NimApplication.getInstance());
        if (BaseActivity.isAppInBackground() && !Property.TRANSFERRING_STORAGE.getBooleanDefault(NimApplication.getInstance()) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.putExtra("setForeground", true);
            ContextCompat.startForegroundService(NimApplication.getInstance(), intent);
        } else {
            NimApplication.getInstance().startService(intent);
        }
    }

    /**
     * Returns at once while a command is current. Otherwise reads the queue sorted by type
     * ascending, priority descending, then sort order, and offers each row to prepareCommand until
     * one returns true. With no row accepted it stops the performance metric for the current
     * network type and stops the service.
     */
    private void checkForWork() {
        if (currentCommand != null) {
            Timber.d("checkForWork while there's ongoing download for %s", currentCommand);
            return;
        }

        boolean noJobs = true;
        String orderBy = DownloadCommandTable.Columns.dc_type.name()
                + "," + DownloadCommandTable.Columns.dc_priority.name() + " desc," + DownloadCommandTable.Columns.dc_sort_order.name();
        // Get commands with lowest sort order first and loop through to find first one that either requires waiting (due to metablock download) or starts immediately
        Cursor cursor = null;
        try {
            cursor = NimApplication.getInstance().getContentResolver().query(
                    IssueContract.downloadCommandUri,
                    null,
                    null,
                    null,
                    orderBy);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadCommand nextCommand = DownloadCommand.fromCursor(cursor);
                    // True also covers a command blocked on cellular permission, so a blocked
                    // download ends the scan as well.
                    if (prepareCommand(nextCommand)) {
                        noJobs = false;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (noJobs) {
            Timber.d("No more jobs.  Time to retire.");
            DownloadPerformanceMetricTask.stop(NetworkType.fromNetworkInfo(NetworkStateMonitor.getCurrentNetworkInfo()).metricName);

            stopSelf();
        }
    }

    /**
     * Decides whether a command can occupy the service. Returns false so the caller tries the next
     * row (empty id, missing container, AUTOMATED on mobile data without override, already
     * complete) and true when it started work or must wait (metablock fetch, cellular permission
     * needed).
     */
    private boolean prepareCommand(DownloadCommand command) {
        if (TextUtils.isEmpty(command.containerId)) {
            Timber.d("Command has no container ID; bailing out.  CMD: %s", command);
            return false;
        }

        // Blocks this thread until the first container emission arrives and stores its value in
        // the field startPreparer reads.
        container=Container.getContainerAsync(command.containerId, command.containerType).blockingFirst().value;
        if (container== null) {
            return false;
        }

        ContentStatus contentStatus = container.getContentStatus();
        if (NetworkStateMonitor.isOnMobile3G() && command.downloadType == DownloadCommand.DownloadType.AUTOMATED
                && command.cellOverrideStatus != DownloadCommand.CellOverrideStatus.YES) {
            // Autodownload cellular data setting can be changed any time.
            Timber.e("Autodownload when cellular data not enabled, killing download.");
            return false;
        }

        // A complete command is finished at once, which queues removal of its row. A PROGRESSIVE
        // one is still made current and given a preparer so it can be opened, but false is
        // returned in both cases.
        if (contentStatus.getState(command.presentationClass) == ContentStatus.State.COMPLETE) {

            finishDownload(command.containerId, command.containerType);

            Timber.d("issueDownload for %s but it's already complete", command.containerId);

            if (command.downloadType == DownloadCommand.DownloadType.PROGRESSIVE) {
                Timber.d("Progressive download of already complete issue: %s // starting preparation to open.", command);
                currentCommand = command;
                // The refresh's results and errors are not acted on.
                container.refreshUponMetablockDownloaded().subscribe(new DisposableObserver() {
                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
                startPreparer();
            }
            return false;
        }

        // Unlike the earlier check this applies to every download type and honours the global
        // cellular setting; returning true without setting currentCommand ends the scan while the
        // user is asked.
        if (NetworkStateMonitor.isOnMobile3G() && !Property.CELLULAR_DATA_ENABLED.getBoolean(this, false)
                && command.cellOverrideStatus != DownloadCommand.CellOverrideStatus.YES) {
            notifyCellularNeeded(command);
            Timber.e("Download not permitted on cellular network for issue %s", command.containerId);
            return true;
        }

        // Reached only by commands that will start preparing or wait on a metablock.
        contentStatus.setLastUpdated(System.currentTimeMillis());

        /* Set higher available presentation class */
        if (command.presentationClass == PresentationClass.ETV
                && contentStatus.getPrimaryPresentationClass() != null
                && contentStatus.getPrimaryPresentationClass() != PresentationClass.ETV
                && !contentStatus.hasMetablock(PresentationClass.ETV)) {
            // Example: an ETV request for a container whose primary class is DFT and that has no
            // ETV metablock is switched to DFT.
            command.presentationClass = PresentationClass.DFT;
        }

        currentCommand = command;

        // PREPARING marks a command still waiting for its metablock; onMetablockComplete later
        // moves it to INPROG.
        boolean hasMetablock = container.hasMetablock(currentCommand.presentationClass);
        if (hasMetablock) {
            command.status = DownloadCommand.DownloadStatus.INPROG;
        } else {
            command.status = DownloadCommand.DownloadStatus.PREPARING;
        }
        // The status write is queued on queueExecutor and posts a DownloadStatusChangedEvent when
        // it runs.
        saveCommand(command, false);

        // Container types 10 and 11 are prepared without a metablock download
        if (!hasMetablock && command.containerType != 10 && command.containerType != 11) {
            // Each callback checks isCurrentIssue because the download may have been cancelled or
            // replaced while the metablock was fetched.
            MetablockDownloadHandler handler = new MetablockDownloadHandler() {
                @Override
                protected void onSuccess(String issueId) {
                    if (isCurrentIssue(issueId)) {
                        // Waits for the container refresh to finish so startPreparer sees the
                        // downloaded metablock.
                        container.refreshUponMetablockDownloaded().blockingSubscribe();
                        startPreparer();
                    }
                }

                @Override
                protected void onEmpty(String issueId) {
                    // An empty metablock result is treated as no entitlement: the download is
                    // aborted and listeners are told.
                    abortDownload(issueId);
                    Timber.d("%s is not entitled.  Using offline behavior.", issueId);
                    Events.postOnMainThread(new IssuePreparerEvent.NotEntitledEvent(command.containerId));
                }

                @Override
                protected void onError(String issueId, Throwable e) {
                    Timber.d(e);
                    abortDownload(issueId);

                    // HTTP errors map to GENERIC_ERROR; any other failure maps to OFFLINE.
                    ErrorCodes errorCode = e instanceof HttpException ? ErrorCodes.GENERIC_ERROR : ErrorCodes.OFFLINE;

                    Events.postOnMainThread(new IssuePreparerEvent.ErrorEvent(issueId, errorCode.code));
                }

                private void abortDownload(String issueId) {
                    if (isCurrentIssue(issueId)) {
                        cancelCurrentDownload(issueId);
                        // Passing true makes deleteIssueContent start the service again once the
                        // row is gone, so the next queued command gets its turn.
                        deleteIssueContent(issueId, true);
                    }
                }
            };

            metablockTask = new MetablockTask(handler, currentCommand.containerId, currentCommand.presentationClass);
            // The serial executor runs metablock fetches one at a time in submission order.
            metablockTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            Events.postOnMainThread(new NotifyLibraryOfChangeEvent());

            // Okay to continue to do work while metablock is downloading!
            return true;
        }

        startPreparer();
        return true;
    }

    /**
     * Builds a preparer for container and currentCommand through PreparerFactory and starts it; on
     * IssuePreparationException preparer becomes null while currentCommand stays set. The logged
     * duration is thread CPU time, not wall-clock time.
     */
    private void startPreparer() {
        long startMillis = SystemClock.currentThreadTimeMillis();
        try {
            DownloadPerformanceMetricTask.start();
            preparer = PreparerFactory.getInstance().getPreparer(this, container, currentCommand);
            preparer.prepare();
        } catch (IssuePreparationException e) {
            Timber.d(e, "Error preparing issue for reading.");
            preparer = null;
        }
        Timber.d("Preparation start time: %dms", SystemClock.currentThreadTimeMillis() - startMillis);
    }

    /**
     * Removes, in place, pairs whose id already has a queued row, and returns the same list. A
     * queued id removes only its first match because it leaves the set once used; e.g. ids [A, A,
     * B] with A queued become [A, B].
     */
    public static List<SerializablePair<String, Integer>> removeAlreadyQueued(List<SerializablePair<String, Integer>> pairs) {
        // The input size is only a capacity hint.
        Set<String> alreadyQueued = new HashSet<>(pairs.size());

        Cursor cursor = null;
        try {
            cursor = NimApplication.getInstance().getContentResolver().query(
            IssueContract.downloadCommandUri,
            new String[]{DownloadCommandTable.Columns.dc_container_id.name()}, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                alreadyQueued.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Iterator<SerializablePair<String, Integer>> it = pairs.iterator();
        while (it.hasNext()) {
            String issueId = it.next().first;
            if (alreadyQueued.contains(issueId)) {
                it.remove();
                alreadyQueued.remove(issueId);
            }
        }

        return pairs;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called from prepareCommand and, through serviceHandler, from onTotalComplete. An automated
     * download finishing while the app is in the background increments
     * AUTODOWNLOAD_COMPLETED_COUNT. When the id is current the service goes idle and the row
     * deletion restarts the service; the row is also deleted without a restart, and a storage
     * cleanup is started for the container type.
     */
    private void finishDownload(String containerId, @Container.ContainerType int containerType) {
        // OK, begin the process of cleanup!

        if (currentCommand != null) {

            DownloadCommand command = currentCommand;
            boolean wasAutodownload = command.downloadType == DownloadCommand.DownloadType.AUTOMATED
                    || command.downloadType == DownloadCommand.DownloadType.AUTOMATED_PUSH;
            if (wasAutodownload && BaseActivity.isAppInBackground()) {
                int completedCount = Property.AUTODOWNLOAD_COMPLETED_COUNT.getIntDefault();
                Property.AUTODOWNLOAD_COMPLETED_COUNT.setInt(completedCount + 1);
            }
        }
        if (isCurrentIssue(containerId)) {
            currentCommand = null;
            preparer = null;
            boolean isCurrentIssueFinishedDownloading = true;
            deleteIssueContent(containerId, isCurrentIssueFinishedDownloading);
        }

        boolean isCurrentIssueFinishedDownloading = false;
        deleteIssueContent(containerId, isCurrentIssueFinishedDownloading);

        // Type 0 starts StorageCleaningService cleanup, types 10 and 11 request article cleanup,
        // and other types get none.
        switch (containerType) {
            case 0:
                StorageCleaningService.startCleanup(0);
                break;

            case 10:
            case 11:
                ArticleStorageCleaningService.requestCleanup(0);
                break;

            default:
        }
    }

    /**
     * Allowed when connected and either off mobile data or overridden for this container.
     */
    public static boolean isDownloadAllowed(String containerId) {
        return NetworkStateMonitor.isNetworkConnected()
                && (!NetworkStateMonitor.isOnMobile3G() || isCellularOverridden(containerId));
    }

    /**
     * The global cellular setting wins; otherwise the container's queued row decides, and a
     * missing row means not overridden. Queries the database directly on the caller's thread.
     */
    private static boolean isCellularOverridden(String containerId) {
        if (Property.CELLULAR_DATA_ENABLED.getBoolean(NimApplication.getInstance(), false)) {
            return true;
        }

        Cursor cursor = null;
        try {
            cursor = EntitlementDatabase.getInstance().database.query(
                    "download_command",
                    new String[]{DownloadCommandTable.Columns.cellular_override.name()},
                    DownloadCommandTable.Columns.dc_container_id.name() + "=?",
                    new String[]{containerId}, null, null, null);
            // The column is compared with the YES ordinal, so it holds CellOverrideStatus
            // ordinals.
            if (cursor.moveToFirst()) {
                int permission = cursor.getInt(0);
                return permission == DownloadCommand.CellOverrideStatus.YES.ordinal();
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a filter for the ISSUE_COMPLETE action string.
     */
    public static IntentFilter getIssueCompleteFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syvalio.discovery.ISSUE_COMPLETE");
        return filter;
    }

    /**
     * Queues the container's cloud command, marked as allowed on cellular when asked, and starts
     * the service once the write runs.
     */
    public static void queueCloudDownload(final Container container, boolean isOverridingCellular) {
        DownloadCommand command = container.cloudCommand();
        if (isOverridingCellular) {
            command.cellOverrideStatus = DownloadCommand.CellOverrideStatus.YES;
        }
        saveCommand(command, true);
    }

    /**
     * Sends ARCHIVE_DOWNLOAD with the container's progressive command so handleIntent can prepare
     * it when no preparer exists for that container yet. Unlike startIssueDownloadService, the
     * foreground start on O and later ignores whether storage is being transferred.
     */
    public static void startArchiveDownload(Container container, PresentationClass presentationClass, ArchiveDescriptor archive, Priority priority) {
        DownloadCommand nextCommand = container.progressiveCommand(presentationClass);
        Intent intent = NIMIntent.ARCHIVE_DOWNLOAD.createIntent(NimApplication.getInstance());
        intent.putExtra("command", nextCommand);
        intent.putExtra("archive", archive);
        intent.putExtra("archivePriority", priority.priority);
        if (BaseActivity.isAppInBackground() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.putExtra("setForeground", true);
            ContextCompat.startForegroundService(NimApplication.getInstance(), intent);
        } else {
            NimApplication.getInstance().startService(intent);
        }
    }

    /**
     * Prefers the primary presentation class when its metablock is already present, otherwise the
     * container's preferred class.
     */
    public static void startDownload(Container container, boolean toIgnoreCellularRestriction) {
        if(container.getContentStatus().getPrimaryPresentationClass() != null && container.hasMetablock(container.getContentStatus().getPrimaryPresentationClass())){
            queueProgressiveDownload(container, toIgnoreCellularRestriction, container.getContentStatus().getPrimaryPresentationClass());
        }
        else{
            queueProgressiveDownload(container, toIgnoreCellularRestriction, container.getPreferredPresentationClass());
        }
    }

    /**
     * On queueExecutor, makes this container the single PROGRESSIVE row: existing PROGRESSIVE rows
     * are deleted, EXPLICIT rows of other containers go back to WAITING, and this container's row
     * is updated or inserted. The service is then started with the command so handleIntent can
     * cancel a different running download or upgrade the same one.
     */
    public static void queueProgressiveDownload(Container container, boolean toIgnoreCellularRestriction, PresentationClass presentationClass) {
        Completable.fromAction(() -> {
            DownloadCommand nextCommand = container.progressiveCommand(presentationClass);
            if (toIgnoreCellularRestriction) {
                nextCommand.cellOverrideStatus = DownloadCommand.CellOverrideStatus.YES;
            }

            // Status mirrors prepareCommand: INPROG with a metablock, PREPARING without.
            if (container.hasMetablock(presentationClass)) {
                nextCommand.status = DownloadCommand.DownloadStatus.INPROG;
            } else {
                nextCommand.status = DownloadCommand.DownloadStatus.PREPARING;
            }

            // START DUMB TRANSACTION
            EntitlementDatabase.getInstance().database.beginTransaction();
            try {
                // Deletes every PROGRESSIVE row, this container's included, so at most one remains
                // afterwards.
                EntitlementDatabase.getInstance().database.delete("download_command",
                        DownloadCommandTable.Columns.dc_type.name() + "=" + DownloadCommand.DownloadType.PROGRESSIVE.ordinal(),
                        null);

                // Some PROGRESSIVE makes an EXPLICIT go back to WAITING
                ContentValues contentValues = new ContentValues();
                contentValues.put(DownloadCommandTable.Columns.dc_status.name(), DownloadCommand.DownloadStatus.WAITING.ordinal());
                EntitlementDatabase.getInstance().database.update("download_command",
                        contentValues,
                        DownloadCommandTable.Columns.dc_type.name() + "=" + DownloadCommand.DownloadType.EXPLICIT.ordinal() + " and "
                                + DownloadCommandTable.Columns.dc_container_id + "!=?",
                        new String[]{nextCommand.containerId});

                // Updating first keeps this container's existing row, whatever its type; insert
                // runs only when no row matched.
                int updated = EntitlementDatabase.getInstance().database.update("download_command", nextCommand.toContentValues(false),
                        DownloadCommandTable.Columns.dc_container_id + "=?",
                        new String[]{nextCommand.containerId});

                if (updated == 0) {
                    EntitlementDatabase.getInstance().database.insertWithOnConflict("download_command", null,
                            nextCommand.toContentValues(true), SQLiteDatabase.CONFLICT_ABORT);
                }
                // Without this call endTransaction rolls back every change, which is what happens
                // after a caught SQLiteException.
                EntitlementDatabase.getInstance().database.setTransactionSuccessful();
            } catch (SQLiteException e) {
                Timber.d(e);
            } finally {
                EntitlementDatabase.getInstance().database.endTransaction();

                // Observers are notified and the service is started even when the transaction was
                // rolled back.
                NimApplication.getInstance().getContentResolver().notifyChange(IssueContract.issuesUri, null);
                NimApplication.getInstance().getContentResolver().notifyChange(IssueContract.titlesUri, null);

                // END DUMB TRANSACTION

                Intent intent = NIMIntent.ISSUE_DOWNLOAD.createIntent(NimApplication.getInstance());
                intent.putExtra("command", nextCommand);
                NimApplication.getInstance().startService(intent);
            }
        }).subscribeOn(Schedulers.from(queueExecutor)).subscribeWith(new DisposableCompletableObserver() {
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Marks the current command PAUSED, asks the service through ISSUE_CANCEL to stop it without
     * rescanning the queue, and saves the PAUSED status so the row stays queued.
     */
    private static void pauseCurrentDownload() {
        if (instance != null && instance.currentCommand != null) {
            DownloadCommand command = instance.currentCommand;
            command.status = DownloadCommand.DownloadStatus.PAUSED;
            String issueId = command.containerId;

            Intent intent = NIMIntent.ISSUE_CANCEL.createIntent(NimApplication.getInstance());
            intent.putExtra("issueId", issueId);
            intent.putExtra("checkForWork", false);
            if (BaseActivity.isAppInBackground() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                intent.putExtra("setForeground", true);
                ContextCompat.startForegroundService(NimApplication.getInstance(), intent);
            } else {
                NimApplication.getInstance().startService(intent);
            }
            saveCommand(command, false);
        }
    }

    /**
     * Clears the queue, then removes commands again through EntitlementDatabase.
     */
    public static void resetDownloads() {
        clearDownloadQueue();
        EntitlementDatabase.getInstance().deleteDownloadCommands();
    }

    /**
     * Cancels the running download at once, then on queueExecutor wipes the queue, sets the flag
     * that shows the storage-removed message and posts an availability event.
     */
    public static void handleExternalStorageRemoved() {
        if (instance != null && instance.currentCommand != null) {
            instance.cancelCurrentDownload(instance.currentCommand.containerId);
        }
        queueExecutor.submit(new Callable<Object>() {
            @Override
            public Object call() {
                EntitlementDatabase.getInstance().database.delete("download_command", null, null);
                Property.SHOW_EXTERNAL_STORAGE_REMOVED_MESSAGE.setBoolean(true);
                Events.postOnMainThread(new ExternalStorageAvailabilityChangeEvent());
                return null;
            }
        });
    }


    /**
     * The Handler binds to the calling thread, so the caller needs a Looper; the ISSUE_DOWNLOAD
     * intent goes out after 1500 ms.
     */
    public static void scheduleIssueDownload() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = NIMIntent.ISSUE_DOWNLOAD.createIntent(NimApplication.getInstance());
                if (BaseActivity.isAppInBackground() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    intent.putExtra("setForeground", true);
                    ContextCompat.startForegroundService(NimApplication.getInstance(), intent);
                } else {
                    NimApplication.getInstance().startService(intent);
                }
            }
        }, 1500);
    }

    /**
     * Asks the service to cancel only when this id is downloading now, then always removes its
     * queued row; that removal restarts the service if a row was deleted.
     */
    public static void cancelIssue(Context context, final String issueId) {
        if (instance != null && instance.currentCommand != null && instance.currentCommand.containerId.equals(issueId)) {
            Intent intent = NIMIntent.ISSUE_CANCEL.createIntent(context);
            intent.putExtra("issueId", issueId);
                if (BaseActivity.isAppInBackground() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    intent.putExtra("setForeground", true);
                    ContextCompat.startForegroundService(context, intent);
                } else {
                  context.startService(intent);
                }
        }
        deleteIssueContent(issueId, true);
    }

    /**
     * Returns false for the open check, off mobile data, or with cellular enabled. Otherwise the
     * download is blocked unless the container's row holds the YES override; with no row it stays
     * blocked.
     */
    public static boolean isDownloadBlockedOnCellular(final String containerId, boolean forOpenMagCheck) {
        if (!forOpenMagCheck && NetworkStateMonitor.isOnMobile3G() && !Property.CELLULAR_DATA_ENABLED.getBoolean(NimApplication.getInstance(), false)) {
            Cursor cursor = null;
            boolean isCellBlocked = true;
            try {
                cursor = NimApplication.getInstance().getContentResolver().query(
                        IssueContract.downloadCommandUri,
                        new String[]{DownloadCommandTable.Columns.cellular_override.name()},
                        DownloadCommandTable.Columns.dc_container_id + "=?",
                        new String[]{containerId}, null);

                if (cursor != null && cursor.moveToFirst()) {
                    isCellBlocked = cursor.getInt(0) != DownloadCommand.CellOverrideStatus.YES.ordinal();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return isCellBlocked;
        }
        return false;
    }

    /**
     * Ignored below Jelly Bean. Otherwise the queued row is removed, removeIssue runs without full
     * removal, any running download for the id is cancelled, and the queue is rescanned.
     */
    @Subscribe
    public void onEvent(ContentMismatchEvent event) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

            deleteIssueContent(event.containerId, true);
            removeIssue(event.containerId, null, false);
            cancelCurrentDownload(event.containerId);

            checkForWork();
        }
    }

    /**
     * The event's container type selects which storage cleanup finishDownload starts.
     */
    @Subscribe
    public void onTotalComplete(IssuePreparerEvent.TotalCompleteEvent event) {
        // Finish the download on the service handler's thread
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                finishDownload(event.containerId, event.getContainerType());
            }
        };
        serviceHandler.post(runnable);
    }

    @Subscribe
    public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent event) {
        onNetworkChanged();
    }

    /**
     * Moves the current command from PREPARING to INPROG once its metablock arrives; events for
     * other ids are ignored.
     */
    @Subscribe
    public void onMetablockComplete(MetablockCompleteEvent event) {
        if (isCurrentIssue(event.containerId)) {
            currentCommand.status = DownloadCommand.DownloadStatus.INPROG;
            saveCommand(currentCommand, false);
        }
    }

    /**
     * Matters only while a command is current. Losing the network pauses it; on mobile data
     * without global or per-command permission it is paused and the user is asked; otherwise the
     * preparer re-queues its jobs and the performance metric restarts.
     */
    private void onNetworkChanged() {
        if (currentCommand != null) {
            if (NetworkStateMonitor.isNetworkConnected()) {
                if (NetworkStateMonitor.isOnMobile3G() && !Property.CELLULAR_DATA_ENABLED.getBoolean(NimApplication.getInstance(), false) && currentCommand.cellOverrideStatus != DownloadCommand.CellOverrideStatus.YES) {
                    pauseCurrentDownload();
                    notifyCellularNeeded(currentCommand);
                    return;
                }
                if (preparer != null) {
                    preparer.enqueueJobs();
                    DownloadPerformanceMetricTask.start();
                }
            } else {
                pauseCurrentDownload();
            }
        }
    }

    private static void notifyCellularNeeded(DownloadCommand command) {
        // Only notify for regular issue downloads
        if (command.containerType == 0) {
            Events.postOnMainThread(new IssuePreparerEvent.CellularDataNeededEvent(command.containerId, command.containerType,command.downloadType));
        }
    }

    public static void onCellularDataOverride(CellularDataOverrideEvent event) {
        switch (event.permission) {
            case ALL_MAGAZINES_USE_CELLULAR:
            case THIS_MAGAZINE_USES_CELLULAR:
                startIssueDownloadService();
                break;
        }
    }

    /**
     * Removes the container's queued row on queueExecutor; when a row was removed and the flag is
     * true, the service is started again to pick the next command.
     */
    private static void deleteIssueContent(final String containerId, final boolean isCurrentIssueDownloading) {

        queueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int result = NimApplication.getInstance().getContentResolver().delete(IssueContract.downloadCommandUriFor(containerId), null, null);
                if (result > 0 && isCurrentIssueDownloading) {
                    startIssueDownloadService();
                }
            }
        });
    }

    final boolean isCurrentIssue(String issueId) {
        return currentCommand != null && currentCommand.containerId.equals(issueId);
    }

    @Override
    protected final boolean shouldStopSelf() {
        return false;
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Inserts the command's row, or updates it when the insert returns null, on queueExecutor,
     * then posts its status and optionally starts the service. The command object is read when the
     * task runs, so changes made to it before then are what gets saved.
     */
    private static void saveCommand(final DownloadCommand command, boolean runDownloadService) {

        queueExecutor.submit(new Callable<Object>() {
            @Override
            public Object call() {
                ContentValues values = command.toContentValues(true);

                Uri uri = NimApplication.getInstance().getContentResolver().insert(IssueContract.downloadCommandUri, values);

                // A failed insert means the command already exists, so update it instead
                if (uri == null) {
                    NimApplication.getInstance().getContentResolver().update(IssueContract.downloadCommandUriFor(command.containerId), values, null, null);
                }

                Events.postOnMainThread(new DownloadStatusChangedEvent(command.containerId, command.status));

                if (runDownloadService) {
                    startIssueDownloadService();
                }
                return null;
            }
        });
    }

    /**
     * Removes content on cleanupExecutor by container type and, on queueExecutor, deletes the
     * queued rows with one IN query and cancels the current download if it is among them. The two
     * tasks run on different threads, so their order relative to each other is not fixed.
     */
    public static void cleanUpIssues(final Set<SerializablePair<String, Integer>> issueMetas) {
        cleanupExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (SerializablePair<String, Integer> meta: issueMetas) {
                    int type = meta.second;
                    switch (type) {
                    case 10:
                    case 11:
                        removeStandaloneArticles(meta.first);
                        break;
                    case 0:
                        removeIssue(meta.first,null,false);
                        break;
                    default:
                        Timber.wtf("Invalid container type");
                    }
                }
            }
        });

        // Ids are copied now, on the caller's thread, to serve as the SQL arguments.
        final String[] containerIds = new String[issueMetas.size()];
        int i = 0;
        for (SerializablePair<String,Integer> issueMeta : issueMetas) {
            containerIds[i++] = issueMeta.first;
        }

        queueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // One placeholder per id; three ids give (?,?,?).
                String inClause = "(" + TextUtils.join(",", Collections.nCopies(containerIds.length, "?")) + ")";
                NimApplication.getInstance().getContentResolver().delete(IssueContract.downloadCommandUri,
                        DownloadCommandTable.Columns.dc_container_id + " IN " + inClause,
                        containerIds);

                if (instance != null && instance.currentCommand != null) {
                    DownloadCommand download = instance.currentCommand;
                /*
                    Make sure that we're not deleting a currently downloading item.
                 */
                    for (SerializablePair<String, Integer> issueMeta : issueMetas) {
                        String issueName = issueMeta.first;
                        // The ISSUE_CANCEL intent carries no checkForWork extra, so the service
                        // rescans the queue after cancelling.
                        if (issueName.equals(download.containerId)) {
                            Intent intent = NIMIntent.ISSUE_CANCEL.createIntent(NimApplication.getInstance());
                            intent.putExtra("issueId", download.containerId);
                            if (BaseActivity.isAppInBackground() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                intent.putExtra("setForeground", true);
                                ContextCompat.startForegroundService(NimApplication.getInstance(), intent);
                            } else {
                                NimApplication.getInstance().startService(intent);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a notification on the issue preparation channel that opens Library with the
     * deeplinkType extra, auto-cancels when tapped, and passes it to startForeground with id 1.
     */
    private void setForeground() {
        /* Being set as foreground service */
        Intent contentIntent = new Intent(this, Library.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.putExtra("deeplinkType", 13);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, 0);
        NotificationUtils.createIssuePreparationChannel(this);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "com_syvalio_discovery_issue_preparation_service")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(getString(R.string.preparing_download));
        mBuilder.setContentIntent(contentPendingIntent);
        Notification notification = mBuilder.setAutoCancel(true).build();
        startForeground(1, notification);
    }
}
