/*
 * Application subclass that records the process-wide instance and runs startup, plus static
 * helpers for the session and for navigation. When the app's version changes, onCreate first
 * resets the rating state and, for a logged-out user, the account properties. It then runs the
 * setup steps in a fixed order inside one try, so a failure in any step skips the rest and is only
 * logged. logout and clearEntitlements reset stored properties, stop services and empty the
 * entitlement database. The open helpers launch activities or view URLs and log a missing handler
 * instead of crashing.
 */
package com.syvalio.discovery;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.security.ProviderInstaller;
import com.syvalio.discovery.activity.authentication.AuthProviderFactory;
import com.syvalio.discovery.activity.authentication.AuthenticationPresenter;
import com.syvalio.discovery.activity.authentication.DaggerAuthenticatorComponent;
import com.syvalio.discovery.activity.settings.Settings;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.TlsSocketFactory;
import com.syvalio.discovery.api.request.WebserviceRequest;
import com.syvalio.discovery.api.task.ConfigurationTask;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.injection.component.ApplicationComponent;
import com.syvalio.discovery.metrics.ActiveDurationTask;
import com.syvalio.discovery.metrics.DeviceInfo;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.service.download.ArchiveDownloadService;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.service.metrics.MetricsService;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.utils.Initializer;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.utils.UrlUtil;

import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class NimApplication extends MultiDexApplication {

    /**
     * Holds the first constructed application object. It stays null until the constructor runs,
     * and every helper that calls getInstance() depends on it.
     */
    @SuppressWarnings("StaticVariableMayNotBeInitialized")
    private static NimApplication instance;

    public static NetworkStateMonitor networkStateMonitor;
    /**
     * initOnFirstResume clears this flag, so its body runs at most once for this object.
     */
    private boolean metricsPending = true;

    /**
     * Filled by the member injector; logout injects the field itself if it is still null.
     */
    @Inject
    AuthProviderFactory authProviderFactory;
    ApplicationComponent applicationComponent;

    public NimApplication() {
        // The class lock keeps the first assignment, so a later instance in the same process does
        // not replace it.
        super();
        synchronized (NimApplication.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    @Override public void onCreate() {
        super.onCreate();

        // Only a version change resets the rating state. If the user is also logged out, the
        // username, unlimited status and entitled titles are cleared as well.
        if (hasVersionChanged()) {
            Property.APP_RATING_NEEDED.setBoolean(true);
            Property.APP_ACTIVE_TIME.setLong(0);
            Property.APP_RATING_MARK.setLong(0);

            if (!isLoggedIn()) {
                Property.USERNAME.setString(null);
                Property.UNLIMITED_STATUS.putString(NimApplication.getInstance(), UnlimitedStatus.NONE.name());
                Property.ENTITLED_TITLE_IDS.setStringSet(null);
            }
        }

        // Use a TLS socket factory on API 19 and earlier
        if (Build.VERSION.SDK_INT <= 19) {
            // The default is process-wide, so it applies to every HttpsURLConnection created after
            // this point.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
        }

        //Update security provider
        try {
            // Installation runs asynchronously. Both outcomes are only logged, and startup carries
            // on without waiting for either.
            ProviderInstaller.installIfNeededAsync(NimApplication.getInstance(), new ProviderInstaller.ProviderInstallListener() {
                @Override public void onProviderInstalled() {
                    Timber.e("Security provider installed");
                }

                @Override public void onProviderInstallFailed(final int errorCode, final Intent recoveryIntent) {
                    Timber.e("Security provider install failed");
                }
            });

            //Instantiate authenticator modules
            Class.forName(getString(R.string.authentication_provider_factory)).getConstructor().newInstance();

            // Initialize components
            Initializer.initDependencyInjection(this);
            // The reflective construction above discards its new object, so only its constructor's
            // effects count. These steps run strictly in order, and an exception in any of them
            // skips every later step, including the scheduling below.
            Initializer.initProperties(this);
            Initializer.initAppboy(this);
            Initializer.initFirebase(this);
            Initializer.initLogging();
            Initializer.initRxJava();
            Initializer.initPdfGlobal(this);
            Initializer.initDatabases();
            Initializer.initCookies();
            Initializer.startConfigurationTask();
            Initializer.initAppCompat();
            Initializer.disableOverflowMenuKey(this);
            Initializer.initNetworkStateMonitor();

            // Clean things up
            StorageCleaningService.purgeOldPageStates();

            // Wake up the issue preparation service
            if (isLoggedIn()) {
                // Scheduled only for a logged-in user, and only when every earlier step in the try
                // has completed.
                IssuePreparationService.scheduleIssueDownload();
            }

        } catch (Exception e) {
            // Every startup exception ends here and is only logged, so the app keeps running with
            // whatever was set up before the failure.
            Timber.e(e);
        }
    }

    /**
     * The manifest name is stored before the result is returned, so only the first call after an
     * update returns true. With stored name A and manifest name B, the call returns true and
     * stores B, and the next call returns false. An empty manifest name returns false but is still
     * stored.
     */
    private boolean hasVersionChanged() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String storedVersionName = Property.VERSION_NAME.getDefaultString(NimApplication.getInstance());

            // Keep the new version name locally for future comparison.
            Property.VERSION_NAME.setString(versionName);

            // Return true only if the manifest version is set and
            // differs from the stored version.
            return !TextUtils.isEmpty(versionName)
                    && !versionName.equals(storedVersionName);
        }
        catch (PackageManager.NameNotFoundException exception) {
            // A failed package lookup counts as no change, so no reset happens.
            Timber.d(exception, "Error getting version");
            return false;
        }
    }

    public static NimApplication getInstance() {
        return instance;
    }

    /**
     * Emptying the store token first already makes isLoggedIn false, because isLoggedIn needs a
     * non-empty token. The rest then stops services, queues entitlement cleanup and unregisters
     * the push token.
     */
    public static void logout() {
        final NimApplication app = NimApplication.getInstance();
        Property.STORE_AUTH_TOKEN.putString(app, "");
        Property.PURCHASE_TYPE.putString(app, PurchaseType.NONE.name());
        Property.UNLIMITED_STATUS.putString(app, UnlimitedStatus.NONE.name());
        Property.HAS_FUTURE_PRIVILEGE.putBoolean(app, false);
        Property.ENTITLED_TITLE_IDS.setStringSet(null);
        Property.USERNAME.setString(null);

        // Covers a logout that happens before member injection has filled the field, so
        // collectExternalProviders receives an injected factory.
        if (app.authProviderFactory == null) {
            DaggerAuthenticatorComponent.create().inject(app);
        }

        AuthenticationPresenter.collectExternalProviders(app.authProviderFactory);

        new SharedPrefsCookiePersistor(NimApplication.getInstance()).b();

        ApiProvider.reset();

        // Cancel report & stop services
        MetricsService.cancelReport();
        final Intent issueService = new Intent(app, IssuePreparationService.class);
        final Intent downloadService = new Intent(app, ArchiveDownloadService.class);
        app.stopService(issueService);
        app.stopService(downloadService);

        // Remove entitlement
        new AsyncTask<Void, Void, Void>() {
            // Runs in the background and is not awaited, so the entitlement update and library
            // request below can start before the download commands are gone.
            @Override protected Void doInBackground(final Void... params) {
                EntitlementDatabase.getInstance().deleteDownloadCommands();
                return null;
            }
        }.execute();

        LibraryService.updateEntitlements(app, false);

        // HANDLE_LIBRARY_REQUEST overrides the one-argument createIntent, so this intent is
        // non-null and aimed at LibraryService.
        app.startService(NIMIntent.HANDLE_LIBRARY_REQUEST.createIntent(app));

        ActiveDurationTask.stop();

        NimApplication.unregisterPushToken();
    }

    /**
     * Equivalent to passing reopen as false, so nothing happens when the caller is already the
     * Library activity.
     */
    public static void openLibrary(Activity thisActivity) {
        // If we are not currently on the Entitlements activity, open it.
        openLibrary(thisActivity, false);
    }

    public static void openLibrary(Activity thisActivity, boolean reopen) {
        // If we are not currently on the Entitlements activity, open it.
        if (reopen || !(thisActivity instanceof Library)) {
            // NEW_TASK combined with CLEAR_TASK replaces the caller's task with a fresh one rooted
            // at Library, and the caller then finishes itself.
            Intent open = new Intent(thisActivity, Library.class);
            open.setAction(Intent.ACTION_VIEW);
            open.putExtra("num_activities_about_to_finish", 1);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            thisActivity.startActivity(open);
            thisActivity.finish();
        }
    }

    /**
     * With no network the method returns before touching the registered flag, so the flag stays
     * true and a later call can try again.
     */
    public static void unregisterPushToken() {
        if (!NetworkStateMonitor.isNetworkConnected()) {
            Timber.d("Can't unregister push token due to lack of network.");
            return;
        }

        final boolean registeredOnServer = Property.GCM_REGISTERED_ON_SERVER.getBooleanDefault(getInstance());
        if (registeredOnServer) {
            // Nothing waits for this call. The retry operator resubscribes up to three times after
            // failures, so there are at most four attempts, all on the serial AsyncTask executor.
            ApiProvider.getSecureStoreApi()
                    .unregisterPushToken(Property.GCM_REGISTRATION_ID.getDefaultString(NimApplication.getInstance()))
                    .retry(3)
                    .subscribeOn(Schedulers.from(AsyncTask.SERIAL_EXECUTOR))
                    .subscribe();
        }

        //Whether we failed or succeeded, we're not registered now
        Property.GCM_REGISTERED_ON_SERVER.setBoolean(false);
    }

    /**
     * Clears the push registration id, the rating counters and the request caches, then empties
     * the entitlement tables.
     */
    public static void clearEntitlements() {
        final Context ctx = NimApplication.getInstance();

        // Clear the registered push token
        Property.GCM_REGISTRATION_ID.putString(ctx, "");
        Property.APP_ACTIVE_TIME.setLong(0L);
        Property.APP_RATING_MARK.setLong(0L);

        WebserviceRequest.clearAllCaches();

        // Clear entitlements database
        try {
            final EntitlementDatabase db = EntitlementDatabase.getInstance();
            try {
                // All the deletes share one transaction. setTransactionSuccessful is reached only
                // if every delete returns, so an exception in any of them rolls back the whole set
                // when endTransaction runs in the finally block.
                db.database.beginTransaction();
                db.database.delete("title", null, null);
                db.database.delete("issue", null, null);
                db.database.delete("category", null, null);
                db.database.delete("category_title", null, null);
                db.database.delete("archive_state", null, null);
                db.database.delete("download_command", null, null);
                db.database.delete("content_status", null, null);
                db.database.delete("page_state", null, null);

                // Delete all of the articles and collections
                db.database.delete("collection_channel_link", null, null);
                db.database.delete("collection_channel", null, null);
                db.database.delete("collection", null, null);
                db.database.delete("collection_item", null, null);
                db.database.delete("standalone_article", null, null);

                db.database.setTransactionSuccessful();
            } finally {
                db.database.endTransaction();
            }
        } catch (SQLiteReadOnlyDatabaseException e) {
            // A read-only database leaves the tables unchanged and is only logged; any other
            // exception propagates to the caller.
            Timber.d(e, "Error deleting entitlements tables.");
        }
    }

    /**
     * Starts Settings with request code 0, so its result comes back to the caller's
     * onActivityResult.
     */
    public static void openSettings(Activity thisActivity) {
        final Intent open = new Intent();
        open.setAction(Intent.ACTION_VIEW);
        open.setClass(thisActivity, Settings.class);
        try {
            thisActivity.startActivityForResult(open, 0);
        } catch (ActivityNotFoundException exception) {
            Timber.e(exception);
        }
    }

    public static void openTrialUrl(Activity thisActivity) {
        try {
            // NullPointerException is caught together with a missing viewer, so a failure while
            // building or launching the trial URL is only logged.
            final Uri url = UrlUtil.INSTANCE.buildUrl(Property.START_TRIAL_URL.getDefaultString(thisActivity));
            final Intent open = new Intent();
            open.setData(url);
            open.setAction(Intent.ACTION_VIEW);
            thisActivity.startActivity(open);
        } catch (ActivityNotFoundException | NullPointerException exception) {
            Timber.e(exception);
        }

    }

    public static void openAppStore(Activity thisActivity) {
        final String packageName = thisActivity.getPackageName();
        // The package name is formatted into the store link resource, so the link points at this
        // app's own listing.
        final Uri marketUri = Uri.parse(thisActivity.getResources().getString(R.string.google_play_app_link, packageName));
        final Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            thisActivity.startActivity(i);
        }
        catch (ActivityNotFoundException exception) {
            Timber.e(exception);
        }
    }

    public static void openSupportPage(Activity thisActivity) {
        final Uri uri = Uri.parse(thisActivity.getResources().getString(R.string.internal_support_link));
        final Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            thisActivity.startActivity(i);
        }
        catch (ActivityNotFoundException exception) {
            Timber.e(exception);
        }
    }

    /**
     * Casts the application context, so it throws ClassCastException if that context is not a
     * NimApplication. Unlike getInstance(), it does not rely on the stored field.
     */
    public static NimApplication getInstance(Context context) {
        return (NimApplication) context.getApplicationContext();
    }

    /**
     * Both conditions are required: a user id of 42 with an empty token counts as logged out, and
     * so does a stored token with user id 0.
     */
    public static boolean isLoggedIn() {
        final Context context = NimApplication.getInstance();
        final String token = Property.STORE_AUTH_TOKEN.getDefaultString(context);

        return Property.USER_ID.getLong(context, 0L) != 0
               && !TextUtils.isEmpty(token);
    }

    /**
     * True once the current time is after the stored end-of-life date. If that date cannot be
     * parsed, NimEnv's build date is used instead.
     */
    public static boolean isPastEndOfLife() {
        final Context context = NimApplication.getInstance();
        final String endOfLifeDate = Property.END_OF_LIFE_DATE.getDefaultString(context);
        final Calendar eolDate = parseEndOfLifeDate(endOfLifeDate);

        return Calendar.getInstance().after(eolDate);
    }

    private static Calendar parseEndOfLifeDate(String dateString) {
        // The pattern is a two-digit month, then the day, then a four-digit year, separated by
        // hyphens and parsed with the US locale.
        final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        final Date parsedDate;
        try {
            parsedDate = formatter.parse(dateString);
            Calendar eolCalendar = Calendar.getInstance();
            eolCalendar.setTime(parsedDate);
            return eolCalendar;
        }
        catch (ParseException exception) {
            Timber.d(exception, "Bogus EOL Date: [%s], using default", dateString);
            // Returns NimEnv's own shared Calendar object, not a new one.
            return NimEnv.buildDate;
        }
    }

    public static void fetchConfiguration() {
        // The serial executor queues this task behind other serial AsyncTasks instead of running
        // it in parallel with them.
        new ConfigurationTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Clear all the StrictMode levels.
     */
    public static void disableStrictMode() {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    /**
     * Enable strict mode.
     */
    public static void enableStrictMode() {
        // Turn on strict mode to look for more i/o problems
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().penaltyFlashScreen().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    /**
     * Initialize the metrics service for this session if this is the first time the application has been opened.
     */
    public final synchronized void initOnFirstResume() {
        if (this.metricsPending) {
            this.metricsPending = false;

            MetricsService.scheduleReport();

            final AlarmManager alarmManager = (AlarmManager) NimApplication.this.getSystemService(Context.ALARM_SERVICE);
            final Intent singleIntent = NIMIntent.CLEANUP_ENTITLEMENT_NOTIFICATIONS.createIntent(NimApplication.this);
            final PendingIntent pendingIntent = PendingIntent.getService(NimApplication.this, 0, singleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME set to the current elapsed time makes the alarm due at once,
            // without waking a sleeping device. FLAG_UPDATE_CURRENT with request code 0 reuses a
            // matching pending intent and updates its extras.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), pendingIntent);

            UserAnalytics.getInstance().sendEvent(UserAction.APP_OPEN, DeviceInfo.collectDeviceInfo().toString());

            final SharedPreferences preferences = getSharedPreferences("NimPreferences", Context.MODE_PRIVATE);
            // The last onboarding section the user selected, or the library title string if none
            // is stored, is turned into the section name for the default-home-screen event.
            final String sectionName = UserAction.getSectionName(preferences.getString(getString(R.string.onboarding_mvp_pref_last_selected), getString(R.string.appboy_title_reLibrary)));
            UserAnalytics.getInstance().trackLabelEvent(UserAction.HOMESCREEN_DEFAULT, sectionName);
        }
    }
}
