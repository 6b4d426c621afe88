/*
 * Runs the app's background jobs under Robolectric against a local server started for each test.
 * The jobs covered are the configuration fetch and its expiry check, event metrics with the report
 * alarm, the new-issue notification after a newsstand sync, push-token registration after sign-in,
 * and the outage event on lost connectivity. Every test resets the app, waits for the queued
 * start-up work and only then starts the server. Later assertions build expected URLs from the
 * server's base URL. Results that arrive on other threads are observed by draining AsyncTask's
 * serial executor or by polling a condition while idling the main looper.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.BaseColumns;

import com.squareup.otto.Subscribe;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.request.NewsstandWebserviceRequest;
import com.syvalio.discovery.api.response.SignInResponse;
import com.syvalio.discovery.db.DiscoveryDatabase;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.gcm.RegistrationIntentService;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.metrics.MetricsService;
import com.syvalio.discovery.service.notification.NotificationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Background work: configuration, metrics, the new-issue notification, push
 * registration, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

    /**
     * Action of the intent that the metrics report alarm carries; findReportAlarm matches alarms
     * on it, and the service started by the fired alarm must carry it too.
     */
    private static final String REPORT_ACTION = "com.syvalio.discovery.report";

    private NimApplication app;
    /**
     * Base URL of the server started in setUp; expected configuration links are formed by
     * appending paths such as web/trial to it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        app = (NimApplication) RuntimeEnvironment.getApplication();
        TestServer.resetApp();
        // let the start-up configuration task finish before the stand-in is pointed at
        drainSerialExecutor();
        // Started last, so every request made inside the test body reaches this server and its
        // URL.
        base = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, so the next setUp can start the server
        // again.
        TestServer.stop();
    }

    @Test
    public void configurationIsWrittenFromTheServerConfig() throws Exception {
        // With no last-update stamp the stored configuration counts as absent, so
        // fetchConfiguration has to go to the server.
        Property.LAST_CONFIGURATION_UPDATE.putString(app, null);

        NimApplication.fetchConfiguration();
        // fetchConfiguration's work is queued on the serial executor; draining waits for it and
        // idles the main looper before any property is read.
        drainSerialExecutor();

        assertEquals(base + "web/legal-notice", Property.LEGAL_NOTICE_LINK.getDefaultString(app));
        assertEquals(base + "web/trial", Property.START_TRIAL_URL.getDefaultString(app));
        assertEquals("no-touch", Property.DISABLE_TOUCH_ELEMENTS.getDefaultString(app));
        assertEquals(30, Property.ENTITLEMENT_UPDATE_DELAY.getIntDefault());
        // Expected value is 604800 × 1000 = 604,800,000, which is seven days in milliseconds, the
        // unit the property is read in.
        assertEquals(604800L * 1000L, Property.RATING_PROMPT_INTERVAL.getLong(app, 0L));
        // A successful fetch always writes a fresh stamp.
        assertNotNull(Property.LAST_CONFIGURATION_UPDATE.getDefaultString(app));
    }

    @Test
    public void configurationIsFetchedAgainOnlyAfterItsExpiry() throws Exception {
        // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
        final long hour = 60L * 60L * 1000L;
        final long now = Calendar.getInstance().getTimeInMillis();

        // fresh: one hour old with 24 hours of validity, nothing is fetched
        Property.LEGAL_NOTICE_LINK.putString(app, "old");
        // The stamp is the version name, a colon and the update time in milliseconds, here now −
        // 3,600,000.
        Property.LAST_CONFIGURATION_UPDATE.putString(app, NimEnv.getVersionName() + ":" + (now - hour));
        NimApplication.fetchConfiguration();
        drainSerialExecutor();
        assertEquals("old", Property.LEGAL_NOTICE_LINK.getDefaultString(app));

        // stale: 25 hours old
        Property.LAST_CONFIGURATION_UPDATE.putString(app, NimEnv.getVersionName() + ":" + (now - 25 * hour));
        // 25 hours is past the 24-hour validity, so this call reaches the server and replaces
        // "old" with the server's link.
        NimApplication.fetchConfiguration();
        drainSerialExecutor();
        assertEquals(base + "web/legal-notice", Property.LEGAL_NOTICE_LINK.getDefaultString(app));
    }

    @Test
    public void eventIsRecordedAndReportScheduledThenCancelled() throws Exception {
        // Counts are compared with the count at the start, so events stored before the test do not
        // matter.
        final long before = DiscoveryDatabase.getMetrics().getEventCount();

        // Records the two open events and schedules the report alarm; the drain lets the recording
        // finish before counting.
        app.initOnFirstResume();
        drainSerialExecutor();

        // APP_OPEN and HOMESCREEN_DEFAULT are recorded
        assertEquals(before + 2, DiscoveryDatabase.getMetrics().getEventCount());
        // Robolectric's alarm shadow lists scheduled alarms without firing them; the report alarm
        // is picked out by its intent action.
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm report = findReportAlarm(alarms);
        assertNotNull(report);

        // the alarm starts MetricsService; the upload stops at the key derivation and keeps the events
        Property.EVENT_AUTH_TOKEN.putString(app, "event-token");
        alarms.fireAlarm(report);
        // Firing only records the service start on the application shadow; nothing runs yet.
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(REPORT_ACTION, started.getAction());
        // Robolectric never runs started services itself, so the service is built from the
        // recorded intent and given start id 1.
        final ServiceController<MetricsService> service = Robolectric.buildService(MetricsService.class, started).create().startCommand(0, 1);
        // The upload runs off the main thread, so the test polls until the service stops itself.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(before + 2, DiscoveryDatabase.getMetrics().getEventCount());

        NimApplication.logout();
        // Logout cancels the report alarm, so no alarm with the report action is left.
        assertNull(findReportAlarm(alarms));
    }

    @Test
    public void newIssueNotificationFollowsNewsstandSyncUnlessTrayPreferenceIsOff() throws Exception {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This first sync fills the titles table so that a title can be picked.
        new NewsstandWebserviceRequest().run();
        final long titleId = markFirstTitleFavoriteWithOlderIssue();

        // With the tray preference off, a sync that finds a favourite with an older latest issue
        // must post nothing.
        Property.tray_notification_preference.putBoolean(app, false);
        new NewsstandWebserviceRequest().run();
        // The new-issue notification is looked up under the id field of
        // NotificationType.ENTITLEMENT_CHANGE.
        assertNull(shadowOf(notifications).getNotification(NotificationType.ENTITLEMENT_CHANGE.notificaitonId));

        Property.tray_notification_preference.putBoolean(app, true);
        // Puts latestIssueId back to 1 so that this sync again sees a newer issue for the
        // favourite.
        markFavoriteWithOlderIssue(titleId);
        new NewsstandWebserviceRequest().run();
        assertNotNull(shadowOf(notifications).getNotification(NotificationType.ENTITLEMENT_CHANGE.notificaitonId));
        // The unread list holds the title id, a colon and a count; here one unread issue for the
        // favourite.
        assertEquals(titleId + ":1", Property.UNREAD_ISSUE_NOTIFICATIONS.getDefaultString(app));
    }

    @Test
    public void pushTokenIsRegisteredAfterSignIn() throws Exception {
        // blockingFirst waits for the first response; storing its token and user id is what makes
        // isLoggedIn true.
        final SignInResponse.Session session = ApiProvider.getSecureStoreApi()
                .createAccount("test", "push@example.com", "secret", false).blockingFirst().result;
        Property.STORE_AUTH_TOKEN.setString(session.storeAuthToken);
        Property.USER_ID.setLong(session.user.id);
        assertTrue(NimApplication.isLoggedIn());

        // Play services report no success here, so register() starts nothing
        RegistrationIntentService.register(app, true);
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(RegistrationIntentService.class.getName().equals(started.getComponent().getClassName()));
        }

        // the service as register() would start it: without a push token nothing is registered
        final Intent intent = new Intent(app, RegistrationIntentService.class).putExtra("force", true);
        final ServiceController<RegistrationIntentService> first = Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(first.get()).isStoppedBySelf());
        assertFalse(Property.GCM_REGISTERED_ON_SERVER.getBooleanDefault(app));

        // with the token the push SDK would have stored, push/register on the stand-in answers OK
        Property.GCM_REGISTRATION_ID.setString("device-token");
        // A new service instance with start id 2; the wait ends on the registered flag rather than
        // on the service stopping.
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 2);
        waitFor(() -> Property.GCM_REGISTERED_ON_SERVER.getBooleanDefault(app));
        assertTrue(Property.GCM_REGISTERED_ON_SERVER.getBooleanDefault(app));

        // logout unregisters it
        NimApplication.logout();
        // Logout clears the registered flag.
        assertFalse(Property.GCM_REGISTERED_ON_SERVER.getBooleanDefault(app));
    }

    @Test
    public void lostConnectionReachesTheOutageThreshold() throws Exception {
        // Registered on the app's event bus only for this test and always removed in finally, so
        // later tests receive no events through it.
        final OutageListener listener = new OutageListener();
        Events.register(listener);
        try {
            final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network reads as no connection; the broadcast makes the app's
            // connectivity receiver check again.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Broadcast delivery runs on the main looper, so it has to be idled before counting.
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one outage event; a second one would mean the threshold fired twice for one
            // loss.
            assertEquals(1, listener.outages);
        } finally {
            Events.unregister(listener);
        }
    }

    public static class OutageListener {
        int outages;

        @Subscribe
        public void onOutage(NetworkEvents.OutageThresholdReachedEvent event) {
            outages++;
        }
    }

    /**
     * Takes the first title row in the provider's order, which must exist, makes it a favourite
     * with an older latest issue and returns its id.
     */
    private long markFirstTitleFavoriteWithOlderIssue() {
        final long titleId;
        try (Cursor cursor = app.getContentResolver().query(IssueContract.titlesUri,
                new String[] { BaseColumns._ID }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            titleId = cursor.getLong(0);
        }
        markFavoriteWithOlderIssue(titleId);
        return titleId;
    }

    /**
     * Exactly one row must change, so an id that matches no title fails the test.
     */
    private void markFavoriteWithOlderIssue(long titleId) {
        final ContentValues values = new ContentValues();
        values.put(IssueContract.Title.favorite, Title.FavoritedState.FAVORITE.name());
        values.put(IssueContract.Title.latestIssueId, 1L);
        assertEquals(1, app.getContentResolver().update(IssueContract.titleUri(titleId), values, null, null));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent holds the report action, or null if
     * there is none. Alarms without a PendingIntent are skipped before the shadow is read.
     */
    private static ShadowAlarmManager.ScheduledAlarm findReportAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null
                    && REPORT_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Waits until every task queued so far on AsyncTask's serial executor has run. */
    private static void drainSerialExecutor() throws InterruptedException {
        // The serial executor runs tasks one at a time in order, so this latch task runs only
        // after every earlier task. A hang fails the test after ten seconds, and the looper idle
        // then delivers whatever those tasks posted back.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for about five seconds: 100 tries of 50 ms.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 100);
    }

    /**
     * Checks, then sleeps 50 ms and idles the main looper, up to tries times. It returns quietly
     * on timeout, so callers assert the condition afterwards.
     */
    private static void waitFor(BooleanSupplier condition, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
