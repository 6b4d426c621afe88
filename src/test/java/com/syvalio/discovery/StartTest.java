/*
 * Robolectric tests that start the app's launcher activity against a local BackendServer and check
 * its first screens, along with the start-up rules in NimApplication: rating prompt,
 * version-change reset, login and end-of-life date. Every test runs between TestServer.start and
 * TestServer.stop. Those calls reset the app's statics for the new Application and point the
 * endpoint preferences at the server. The static helpers below (startLauncher, waitForTexts,
 * runStartedServices, idle, visibleTexts) drive the activity, the main looper and the services
 * that Robolectric only records. TestServer reuses visibleTexts. The services map is shared across
 * tests and is cleared whenever the Application changes.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvalio.discovery.activity.highlights.HighlightsFragment;
import com.syvalio.discovery.activity.library.MyLibraryFragment;
import com.syvalio.discovery.db.EntitlementDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher activity comes up against the server stand-in and shows its catalog, plus
 * the start-up rules the first screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // This must run before any activity starts, so that the app's statics belong to this
        // test's Application and the endpoints name this test's server.
        TestServer.start();
    }

    @After
    public void tearDown() {
        // Each test starts its own server on a free port, so the server is shut down after every
        // test.
        TestServer.stop();
    }

    @Test
    public void launcherShowsBrowseHighlightsAndMyLibrary() throws Exception {
        // The launcher is found through the manifest, so the cast also checks that the launcher
        // activity is Library.
        final Library library = (Library) startLauncher();
        final BottomNavigationView navigation = (BottomNavigationView) library.findViewById(R.id.bottom_navigation_view);

        navigation.setSelectedItemId(R.id.menu_browse);
        // The browse lists arrive through started services and network replies, so this polls for
        // a title from the server's catalog. If it never appears, the list is returned without it
        // and the assertion below fails, printing what was shown.
        final List<String> browse = waitForTexts(library, "Orbit Science");
        assertEquals("Browse", library.getSupportActionBar().getTitle());
        assertTrue(browse.toString(), browse.containsAll(Arrays.asList(
                "News & Politics", "Science & Nature", "Food & Travel", "The Weekly Ledger", "Orbit Science", "Table & Trail",
                // Signed out, the lists offer sign-in and subscribing
                "Sign in", "Subscribe")));

        navigation.setSelectedItemId(R.id.menu_highlights);
        // Runs the posted fragment transaction and title change before the assertions read them.
        idle();
        assertEquals("Highlights", library.getSupportActionBar().getTitle());
        assertTrue(library.currentFragment instanceof HighlightsFragment);

        navigation.setSelectedItemId(R.id.menu_library);
        idle();
        assertEquals("My Library", library.getSupportActionBar().getTitle());
        assertTrue(library.currentFragment instanceof MyLibraryFragment);
        assertTrue(visibleTexts(library.getWindow().getDecorView()).contains("Favorites"));
    }

    @Test
    public void offlineNavigationShowsTheOfflineNotice() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the shadow reports no connection. This must be set before
        // the launcher starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final Library library = (Library) startLauncher();

        ((BottomNavigationView) library.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.menu_browse);
        // Only the main looper runs here, not the started services: the notice is expected from
        // the posted work alone.
        idle();

        assertEquals("Browse", library.getSupportActionBar().getTitle());
        assertTrue(visibleTexts(library.getWindow().getDecorView()).contains("You are offline."));
    }

    @Test
    public void libraryPromptsForARatingOnceTheIntervalHasPassed() throws Exception {
        final NimApplication app = NimApplication.getInstance();
        // The interval's rule has its own test (SettingsJobTest): here the resumed library asks
        Property.APP_ACTIVE_TIME.setLong(Property.RATING_PROMPT_INTERVAL.getLongDefault(app));
        // startLauncher resumes the activity, and the prompt fragment is looked up by its tag
        // right after.
        final Activity library = startLauncher();
        assertNotNull(library.getFragmentManager().findFragmentByTag("app-rating"));
        // Once the prompt is shown, the rating-needed flag is cleared, so it is not shown again.
        assertFalse(Property.APP_RATING_NEEDED.getBooleanDefault(app));
    }

    @Test
    public void versionChangeResetsRatingAndSignedOutUserData() {
        final NimApplication app = NimApplication.getInstance();
        // A version name that differs from the running build makes the next onCreate treat the
        // start as an upgrade.
        Property.VERSION_NAME.setString("0.0-old");
        Property.APP_RATING_NEEDED.setBoolean(false);
        Property.APP_ACTIVE_TIME.setLong(42);
        // No user id or token is set, so this user counts as signed out and their data is expected
        // to be dropped.
        Property.USERNAME.setString("reader@example.com");
        Property.ENTITLED_TITLE_IDS.setStringSet(Collections.singleton("101"));

        app.onCreate();

        assertTrue(Property.APP_RATING_NEEDED.getBooleanDefault(app));
        assertEquals(0, Property.APP_ACTIVE_TIME.getLongDefault(app));
        assertNull(Property.USERNAME.getDefaultString(app));
        // This reads the raw preferences with a null default, so null here means the key was
        // removed, not just left empty.
        assertNull(Property.getPreferences(app).getStringSet(Property.ENTITLED_TITLE_IDS.name(), null));

        // Same version again: nothing is reset
        Property.APP_RATING_NEEDED.setBoolean(false);
        // VERSION_NAME now holds the running version, so this onCreate resets nothing and the
        // false flag stays.
        app.onCreate();
        assertFalse(Property.APP_RATING_NEEDED.getBooleanDefault(app));
    }

    @Test
    public void versionChangeKeepsSignedInUserData() {
        final NimApplication app = NimApplication.getInstance();
        Property.VERSION_NAME.setString("0.0-old");
        // A user id and a token make the user signed in (see the next test), so the upgrade keeps
        // the username.
        Property.USER_ID.setLong(7);
        Property.STORE_AUTH_TOKEN.setString("token");
        Property.USERNAME.setString("reader@example.com");

        app.onCreate();

        assertEquals("reader@example.com", Property.USERNAME.getDefaultString(app));
    }

    @Test
    public void isLoggedInNeedsUserIdAndToken() {
        Property.USER_ID.setLong(7);
        // An empty token counts as no token, even with a user id.
        Property.STORE_AUTH_TOKEN.setString("");
        assertFalse(NimApplication.isLoggedIn());

        // A user id of 0 counts as no user, even with a token.
        Property.USER_ID.setLong(0);
        Property.STORE_AUTH_TOKEN.setString("token");
        assertFalse(NimApplication.isLoggedIn());

        Property.USER_ID.setLong(7);
        assertTrue(NimApplication.isLoggedIn());
    }

    @Test
    public void endOfLifeDateParsesMonthDayYearAndFallsBackToBuildDate() {
        // The pattern is month-day-year: "01-31-2000" is January 31, 2000, already past, while
        // "12-31-2999" lies ahead.
        Property.END_OF_LIFE_DATE.setString("01-31-2000");
        assertTrue(NimApplication.isPastEndOfLife());

        Property.END_OF_LIFE_DATE.setString("12-31-2999");
        assertFalse(NimApplication.isPastEndOfLife());

        // Unparsable: the build date decides, and it is in the past
        Property.END_OF_LIFE_DATE.setString("2999-12-31");
        // This guards the premise: true at the next line comes from the build-date fallback only
        // if the build date is already past.
        assertTrue(Calendar.getInstance().after(NimEnv.buildDate));
        assertTrue(NimApplication.isPastEndOfLife());
    }

    /**
     * Resolves the MAIN/LAUNCHER activity from the app's package manager and starts it.
     */
    static Activity startLauncher() throws Exception {
        // Limiting the intent to the app's package keeps other launchers on the shadow package
        // manager out of the match.
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Takes the first match; with no launcher in the manifest, get(0) throws and the test
        // errors.
        final Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        final Intent intent = new Intent(main).setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
        // setup() creates, starts, resumes and shows the activity, so onResume work such as the
        // rating prompt has already run.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Runs started services and the main looper until the wanted text shows (at most 10 s).
     */
    static List<String> waitForTexts(Activity activity, String wanted) throws InterruptedException {
        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        // The loop allows at most 200 rounds of 50 ms sleep, about 10 s. The sleep gives network
        // threads time to get replies from the server. The last texts are returned whether or not
        // the wanted one appeared.
        for (int i = 0; i < 200 && !texts.contains(wanted); i++) {
            runStartedServices();
            idle();
            Thread.sleep(50);
            texts = visibleTexts(activity.getWindow().getDecorView());
        }
        return texts;
    }

    /**
     * Robolectric records startService calls; this starts each service as Android would: one live
     * instance per service of the application, handed every start command.
     */
    static void runStartedServices() {
        final Context app = RuntimeEnvironment.getApplication();
        // The map is static, but Robolectric gives each test a new Application. Services made
        // under an earlier one are dropped the first time a new Application is seen.
        if (servicesApp != app) {
            services.clear();
            servicesApp = app;
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                final String name = started.getComponent().getClassName();
                // Only the first start of a service creates it and runs onCreate. Later intents
                // for the same class reach that same instance.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                // Every command gets flags 0 and start id 1.
                services.get(name).onStartCommand(started, 0, 1);
            } catch (ClassNotFoundException e) {
                // An intent naming a class the test classpath lacks fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Live service instances, keyed by class name.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * The Application the services in the map were created under.
     */
    private static Context servicesApp;

    static void idle() {
        // Runs the tasks already due on the main looper. Tasks posted with a later delay stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> visibleTexts(View view) {
        final List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Texts are gathered depth-first, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
