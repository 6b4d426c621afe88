/*
 * Test-side setup for the app's UI tests. start resets the statics the app keeps across
 * Robolectric tests, starts BackendServer on a free port, and writes every endpoint URL into the
 * app's preferences under that one base. stop shuts the server down. base stays set between the
 * two, and signIn needs it, so start must come first. The other helpers act on a running Library
 * or sign-in screen as a user would. waitFor pumps started services and the main looper until a
 * condition holds.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syvalio.discovery.activity.authentication.AuthenticationActivity;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.service.LibraryService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Queue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * Starts the backend stand-in on a free port and points the app's endpoint preferences at it.
 */
public final class TestServer {
    /**
     * The server's root URL with a trailing slash; null until start has run.
     */
    private static String base;

    public static String start() throws Exception {
        // This comes before the preferences are written, so that Property's cached editor is not
        // still the one from an earlier test's Application.
        resetApp();
        base = "http://127.0.0.1:" + BackendServer.start(0) + "/";
        final Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences.Editor editor = Property.getPreferences(context).edit();
        // All endpoints point at the one server and differ only by their path prefix.
        editor.putString(context.getString(R.string.property_store_endpoint_url), base + "store/");
        editor.putString(context.getString(R.string.property_secure_store_endpoint_url), base + "secure/");
        editor.putString(context.getString(R.string.property_collections_endpoint_url), base + "collections/");
        editor.putString(context.getString(R.string.property_search_endpoint_url), base + "search/");
        editor.putString(context.getString(R.string.property_metrics_endpoint_url), base + "metrics/");
        // Tests start on the library; the first-time help has its own test
        editor.putBoolean(Property.FIRST_TIME_APP_OPEN.name(), false);
        // commit stores the values synchronously, so they are in place before the activity reads
        // them.
        editor.commit();
        ApiProvider.reset();
        return base;
    }

    public static void stop() {
        BackendServer.stop();
    }

    /**
     * The app keeps its first Application, Property's editor and the entitlement database in statics
     * for the process, while each Robolectric test has a new Application: point them at this one.
     */
    public static void resetApp() {
        // Each field is replaced by name through reflection, so renaming any of these statics
        // breaks every test that calls start.
        ReflectionHelpers.setStaticField(NimApplication.class, "instance", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(Property.class, "cachedEditor", null);
        // Nulling the instance makes the next getInstance open the database again for this
        // Application.
        ReflectionHelpers.setStaticField(EntitlementDatabase.class, "instance", null);
        // The collection DAO holds the database it was made with, and the library request queue
        // holds what an earlier test left unrun
        ReflectionHelpers.setStaticField(CollectionDao.class, "sCollectionDao", null);
        // The queue is cleared in place: getStaticField returns the live object, not a copy.
        ReflectionHelpers.<Queue<?>>getStaticField(LibraryService.class, "requestQueue").clear();
    }

    /**
     * The texts of the visible text views on the activity's screen.
     */
    public static List<String> visibleTexts(Activity activity) {
        return StartTest.visibleTexts(activity.getWindow().getDecorView());
    }

    /**
     * Taps the Library toolbar's navigation button: the drawer button, or up while searching.
     */
    public static void tapNavigationButton(Library library) {
        // Every ImageButton child of the toolbar is clicked, and the navigation button is expected
        // to be the only one.
        for (int i = 0; i < library.toolbar.getChildCount(); i++) {
            if (library.toolbar.getChildAt(i) instanceof ImageButton) {
                library.toolbar.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Opens the Library's drawer and taps the item with this label, as a user does.
     */
    public static void tapDrawerItem(Library library, String label) {
        tapNavigationButton(library);
        // The drawer slides open as it is drawn
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            library.drawerLayout.computeScroll();
        }
        assertTrue(library.drawerLayout.isDrawerOpen(GravityCompat.START));
        final RecyclerView drawer = library.findViewById(R.id.drawer_list);
        // Only the rows the RecyclerView has laid out are children, so a label that has to be
        // scrolled to is not found.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            final View item = drawer.getChildAt(i);
            // Each row must carry a TextView with the id label; any other row breaks the cast or
            // gives null.
            if (label.equals(((TextView) item.findViewById(R.id.label)).getText().toString())) {
                item.performClick();
                // Runs the work the click posted before the caller checks the screen.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // On failure, the message lists what was on screen.
        throw new AssertionError(label + " is not in the drawer: " + visibleTexts(library));
    }

    /**
     * Creates the account on the stand-in with a plan and signs in through the app's sign-in screen.
     */
    public static void signIn(String email, String plan) throws Exception {
        // A form POST to the server's accounts path creates the account. The password is fixed and
        // must match the one typed into the form below.
        final HttpURLConnection connection = (HttpURLConnection) new URL(base + "secure/accounts").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + email + "&password=secret1").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply.
        assertEquals(200, connection.getResponseCode());
        // The plan is granted directly on the server, which reports whether it applied.
        assertTrue(BackendServer.grantPlanForTests(email, plan));

        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticationActivity.class).putExtra("fromBrowse", true);
        final AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
        // The flipper's current view is taken as the sign-in form, holding both fields and the
        // button.
        final View form = ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getCurrentView();
        ((EditText) form.findViewById(R.id.login_edittext_refid)).setText(email);
        ((EditText) form.findViewById(R.id.nim_sync_open_subtitle)).setText("secret1");
        form.findViewById(R.id.sign_in_button).performClick();
        // Signing in ends when both a user id and a token are stored, which is what isLoggedIn
        // checks.
        waitFor(NimApplication::isLoggedIn);
    }

    /**
     * Runs started services (Robolectric only records startService) and the main looper until the
     * condition holds, at most 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Unlike StartTest.runStartedServices, each recorded intent here gets a new service
        // instance, built with that intent, created and given one start command. No instance is
        // reused.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                try {
                    final Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(service, started).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // After about 10 s without the condition holding, the test fails here.
        assertTrue(condition.getAsBoolean());
    }
}
