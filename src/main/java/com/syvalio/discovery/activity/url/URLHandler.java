/*
 * Routes an incoming deep link to the screen it points at, then gets out of the way. onCreate
 * passes the intent's data URI to handleDeepLink, which parses it into urlWrapper and switches on
 * the match code. Some cases first load the Title by keycode. Others start the reader through
 * OpeningManager, whose openResultListener picks a fallback screen on failure. Still others start
 * an activity directly or open the library. The fields urlWrapper and title are shared by every
 * step. The Otto subscribers at the end react to dialogs shown while opening content.
 */
package com.syvalio.discovery.activity.url;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.OpeningManager;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.URLWrapper;
import com.syvalio.discovery.activity.authentication.AuthenticationActivity;
import com.syvalio.discovery.activity.collections.CollectionOfArticlesActivity;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.reader.open.AbsReaderOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.ArticleOpeningDefinition;
import com.syvalio.discovery.activity.reader.open.IssueOpeningDefinition;
import com.syvalio.discovery.activity.settings.Settings;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.api.CollectionApiManager;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.event.CellularDataOverrideEvent;
import com.syvalio.discovery.event.UpsellDismissEvent;
import com.syvalio.discovery.event.VersionMismatchDialogDismissEvent;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.repository.ArticleNotFoundException;
import com.syvalio.discovery.repository.IssueNotFoundException;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;

import timber.log.Timber;

/**
 * Short-lived routing activity: most paths start another activity with a cleared task and then
 * finish, or hand off to OpeningManager, whose listener finishes it on success.
 */
public class URLHandler extends BaseActivity {
    /**
     * Helps with the parsing of the url into meaningful objects or log it if needed
     */
    public URLWrapper urlWrapper;
    /**
     * Assigned only by decrementStartedCount when the keycode lookup finds a title that is not
     * being removed. It is never cleared, so a title from an earlier lookup in this instance (for
     * example before a redirect is followed) survives a later failed lookup.
     */
    public Title title;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result closes this handler, whatever the request or result code.
        Timber.d("Got activity results for request %d, result %d, data %s", requestCode, resultCode, data);

        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deeplink);
        // The layout is set before routing because some paths, such as the collection fetch and
        // the redirect lookup, finish asynchronously.
        handleDeepLink(getIntent().getData());
    }

    private void handleDeepLink(Uri uri) {
        try {
            // Throwing here sends end-of-life links through the same catch as parse failures, so
            // they also open the library and are logged as link errors.
            if (NimApplication.isPastEndOfLife()) {
                throw new MalformedURLException("All deep links are duds now.");
            }

            // If parse throws, urlWrapper keeps its previous value, which is null on the first
            // call.
            urlWrapper = new URLWrapper().parse(uri);
            Timber.d("Opening deep link: %s", uri);

        } catch (ParseException|IndexOutOfBoundsException|MalformedURLException error) {
            Timber.d(error);
            // The library is opened before the error is logged; the log uses the raw uri because
            // urlWrapper may not be set.
            updateNetworkState();
            URLWrapper.logLinkError(uri.toString());
            return;
        }

        OpenFrom openFrom;

        // Dispatch on the kind of resource the deep link matched
        switch(urlWrapper.matchCode) {
            // Needs a loaded title; on success the title's issues are shown and the link is logged
            // as opened.
            case 2:
                if (decrementStartedCount()) {
                    openIssues();

                    incrementStartedCount();
                }
                break;
            case 3:
            case 4:
                if (decrementStartedCount()) {
                    // An issue cannot be built without a cover sort date, so an empty one only
                    // logs a link error and starts no navigation here.
                    if (!TextUtils.isEmpty(urlWrapper.coverSortDate)) {
                        openFrom = OpenFrom.fromDeepLink(urlWrapper.url);
                        // The issue combines the title id found by keycode with the link's content
                        // id and cover sort date.
                        Issue issue = new Issue(title.getTitleId(), urlWrapper.contentId, urlWrapper.coverSortDate);

                        // Launch the reader via the OpeningManager
                        openDefinition(IssueOpeningDefinition.forIssueWithIntent(issue, openFrom, null));

                        // Logged as opened once the reader hand-off is requested, before
                        // OpeningManager reports success or failure.
                        incrementStartedCount();
                    } else {
                        decrementCreatedCount();
                    }
                }
                break;
            case 5:
                if (decrementStartedCount()) {
                    if (!TextUtils.isEmpty(urlWrapper.coverSortDate)) {
                        openFrom = OpenFrom.fromDeepLink(urlWrapper.url);
                        // Unlike cases 3 and 4, the article is keyed by the link's section id
                        // rather than the loaded title id.
                        StandaloneArticle article = new StandaloneArticle(urlWrapper.sectionId, urlWrapper.contentId, urlWrapper.coverSortDate);
                        // Launch the reader via the OpeningManager
                        openDefinition(new ArticleOpeningDefinition(openFrom, null, article));

                        incrementStartedCount();
                    } else {
                        decrementCreatedCount();
                    }
                }
                break;
            // Neither navigates nor logs anything.
            case 6:
                // No-op.
                break;
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // These codes open the library with the link's category, collection and match code
                // as extras, then log the link as opened.
                incrementCreatedCount();
                incrementStartedCount();
                break;
            case 8: {
                if (NimApplication.isLoggedIn()) {
                    // The collection is fetched on the entitlement database executor and delivered
                    // on the main thread, because the callbacks start activities.
                    Disposable disposable = CollectionApiManager.getInstance().getCollection(urlWrapper.collectionId)
                            .subscribeOn(Schedulers.from(EntitlementDatabase.executor))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(collection -> {
                                        OpenFrom openFrom1 = OpenFrom.fromDeepLink(urlWrapper.url);

                                        Intent intent = CollectionOfArticlesActivity.createIntent(this, collection);
                                        // Clearing the task makes the collection screen the new
                                        // root, so back does not return to this handler.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.putExtra("openFrom", openFrom1);
                                        startActivity(intent);

                                        if (!isFinishing()) {
                                            finish();
                                        }

                                        // Analytics get a copy of the deep-link origin that also
                                        // carries the collection id.
                                        OpenFrom openFrom2 = openFrom1.withCollection(collection.getId());
                                        UserAnalytics.getInstance().trackCollectionOpen(collection.getId(), collection.type.name(), openFrom2);
                                        incrementStartedCount();
                                    },
                                    throwable -> {
                                        Timber.d(throwable, "Error opening collection deep link.");
                                        // On failure the library is opened with the link data and
                                        // the link is logged as an error.
                                        incrementCreatedCount();
                                        decrementCreatedCount();
                                    });
                    disposables.add(disposable);
                } else {
                    // Collections aren't permitted for logged out users, redirect if they get here.
                    Timber.d("Collections are for logged in folks only.  Defaulting to main.");
                    // Opens the plain library and finishes.
                    updateNetworkState();
                }
                break;
            }
            case 14: {
                if (NimApplication.isLoggedIn()) {
                    // The deepLink extra tells Settings it was reached from a link.
                    Intent accountIntent = new Intent(this, Settings.class);
                    accountIntent.putExtra("deepLink", true);
                    accountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(accountIntent);

                    if (!isFinishing()) {
                        finish();
                    }
                } else {
                    updateNetworkState();
                }

                // Logged as opened whether or not the user was logged in.
                incrementStartedCount();
                break;
            }
            case 16: {
                Intent browseActivity;

                if (NimApplication.isLoggedIn()) {
                    browseActivity = new Intent(this, Library.class);
                    browseActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    // Logged-out users get the sign-in screen without task flags, so it is pushed
                    // onto the current task.
                    browseActivity = new Intent(this, AuthenticationActivity.class);
                    browseActivity.putExtra("fromBrowse", false);
                    browseActivity.putExtra("signInFrom", "deepLink");
                }

                startActivity(browseActivity);

                if (!isFinishing()) {
                    finish();
                }

                incrementStartedCount();
                break;
            }
            case 17: {
                // Resolve the redirect target without following it, then handle it as a deep link
                Observable<Uri> observable = Observable.defer(() -> Observable.fromCallable(() -> {
                    // With redirects turned off, reading the Location header returns the first
                    // response's redirect target instead of following it. A missing header makes
                    // new URL fail, and that exception reaches the error handler below.
                    HttpURLConnection connection = (HttpURLConnection) urlWrapper.parsedUrl.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    String redirectUrl = connection.getHeaderField("Location");

                    URL urlNew = new URL(redirectUrl);
                    URI javaUri = urlNew.toURI();
                    return Uri.parse(javaUri.toString());
                }));

                Disposable disposable = observable.subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(redirectUri -> handleDeepLink(redirectUri),
                                throwable -> {
                                    Timber.d(throwable, "Error opening collection deep link.");
                                    incrementCreatedCount();
                                    decrementCreatedCount();
                                });
                disposables.add(disposable);

                break;
            }
            default:
                Timber.d("Deep link URI did not match any valid resource.");
                // Unknown match codes log a link error and fall back to the library.
                decrementCreatedCount();
                updateNetworkState();
                break;
        }
    }

    /**
     * Loads the title information based on the url and returns a boolean
     * indicating whether we successfully loaded the Title
     */
    private boolean decrementStartedCount() {
        // The link's content id is matched against the title keycode column.
        String contentId = urlWrapper.contentId;
        Cursor cursor = null;
        try {
            cursor = this.getContentResolver().query(
                    IssueContract.titlesUri,
                    IssueContract.Title.projectionWithId,
                    IssueContract.Title.titleKeycode + "=?",
                    new String[]{contentId}, null);
            // Only the first matching row is used.
            if (cursor != null && cursor.moveToFirst()) {
                long titleId = cursor.getLong(cursor.getColumnIndex("_id"));

                // A title being removed is skipped, leaving the title field as it was.
                if (!Title.getTitlesBeingRemoved().contains(titleId)) {
                    title = new Title(titleId, cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Bail if we were unable to load the title for some reason
        if (title == null || TextUtils.isEmpty(title.getTitleNKC())) {
            decrementCreatedCount();
            updateNetworkState();
            return false;
        }

        return true;
    }

    /**
     * Receives the OpeningManager outcome for reader openings started by openDefinition.
     */
    OpeningManager.OpenResultListener openResultListener = new OpeningManager.OpenResultListener() {
        @Override
        public void onError(Throwable throwable) {
            Timber.d(throwable, "Result listener got an error.");

            // Offline failures go straight to the library without checking the error type.
            if (NetworkStateMonitor.isNetworkConnected()) {

                if (throwable instanceof IssueNotFoundException || throwable.getCause() instanceof IssueNotFoundException) {
                    // They requested a non-existent issue, punt to the title's issues.
                    openIssues();

                    decrementCreatedCount();
                } else {
                    // Exceptions may arrive wrapped, so both the throwable and its direct cause
                    // are checked.
                    Throwable cause = throwable.getCause();

                    // Try to extract an ArticleNotFoundException from the throwable
                    ArticleNotFoundException exception = null;
                    if (throwable instanceof ArticleNotFoundException) {
                        exception = (ArticleNotFoundException) throwable;
                    } else if (cause instanceof ArticleNotFoundException) {
                        exception = (ArticleNotFoundException) cause;
                    }

                    // A permission-denied article falls through to the issues-or-library fallback
                    // instead of retrying with the parent issue.
                    if (exception != null && !exception.permissionDenied) {
                        // They requested a non-existent article, punt to the parent issue if they have it.
                        Issue issue = new Issue(title.getTitleId(), urlWrapper.contentId, urlWrapper.coverSortDate);
                        OpenFrom openFrom = OpenFrom.fromDeepLink(urlWrapper.url);
                        openDefinition(IssueOpeningDefinition.forIssueWithIntent(issue, openFrom, null));

                        decrementCreatedCount();
                    } else {
                        // Open the title's issues when the deep linked content can't be opened, else the library.
                        if (title != null) {
                            openIssues();
                        } else {
                            updateNetworkState();
                        }
                    }
                }
            } else {
                // Without a connection, the library is opened regardless of the error.
                updateNetworkState();
            }
        }

        @Override
        public void onSuccess() {
            // The reader is starting, so this handler closes.
            if (!isFinishing()) {
                finish();
            }
        }
    };

    private void openDefinition(AbsReaderOpeningDefinition definition) {
        // Every reader opening reports back to openResultListener, which finishes this activity or
        // picks a fallback.
        OpeningManager.open(URLHandler.this, definition, openResultListener);
    }

    /**
     * Opens the library with the deep link data and finishes this activity.
     */
    final void incrementCreatedCount() {
        // Opens the library while carrying the deep-link context along, unlike updateNetworkState,
        // which opens it bare.
        Intent newIntent = new Intent(this, Library.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Pass on the deep link url data
        if (urlWrapper != null) {
            // categoryId is boxed into a Long so the extra is stored as a long.
            newIntent.putExtra("categoryId", Long.valueOf(urlWrapper.categoryId));
            newIntent.putExtra("collectionId", urlWrapper.collectionId);
            // The raw match code is forwarded so the library can tell which kind of link brought
            // the user here.
            newIntent.putExtra("deeplinkType", urlWrapper.matchCode);
        }

        startActivity(newIntent);

        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Opens the library and finishes this activity.
     */
    private void updateNetworkState() {
        Intent newIntent = new Intent(this, Library.class);
        // Tells the library that one activity, this handler, is about to finish.
        newIntent.putExtra("num_activities_about_to_finish", 1);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(newIntent);

        if (!isFinishing()) {
            finish();
        }
    }

    private void openIssues() {
        // Passes the title loaded by decrementStartedCount. The callers reach this only after that
        // load succeeded, or after checking that title is not null.
        Intent intent = IssuesActivity.createDeepLinkIntent(this, title, urlWrapper.url);
        startActivity(intent);
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Captures that the deep link URL is not able to be opened yet.
     */
    final void decrementCreatedCount() {
        // Reads urlWrapper.url, so it is only valid after a successful parse; the parse-failure
        // path logs the raw uri instead.
        URLWrapper.logLinkError(urlWrapper.url);
    }

    /**
     * Captures that the deep link URL is able to be opened.
     */
    final void incrementStartedCount() {
        // Records a successful open under the parsed link URL.
        URLWrapper.logDeepLinkOpen(urlWrapper.url);
    }

    @Subscribe
    public void onUpsellDismissEvent(UpsellDismissEvent dismissEvent) {
        // Otto calls this for each posted UpsellDismissEvent while the activity is registered.
        // Reason 0 just closes, reason 1 falls back to issues or the library, and other values are
        // ignored.
        switch (dismissEvent.reason) {
            case 0:
                if (!isFinishing()) {
                    finish();
                }
                break;
            case 1:
                if (title == null) {
                    incrementCreatedCount();
                } else {
                    openIssues();
                }
                break;
        }
    }

    @Subscribe
    public void onVersionMismatchDialogDismissEvent(VersionMismatchDialogDismissEvent dismissEvent) {
        // Reason 1 opens the library with the link data; any other reason simply closes this
        // handler.
        if (dismissEvent.reason == 1) {
            incrementCreatedCount();
        } else {
            finish();
        }
    }

    @Subscribe
    public void onCellularDataOverrideEvent(CellularDataOverrideEvent event) {
        // Declining cellular data for this attempt closes the handler; other permissions leave it
        // open.
        if (event.permission == CellularDataOverrideEvent.CellularPermission.NO_CELLULAR_THIS_TIME) {
            finish();
        }
    }

    @Subscribe
    public void onAuthenticationFailedEvent(AuthenticationFailedEvent event) {
        // The library is opened through NimApplication rather than through this class's own
        // library helpers.
        NimApplication.openLibrary(this);
    }
}
