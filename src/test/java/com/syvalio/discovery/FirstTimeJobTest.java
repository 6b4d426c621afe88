/*
 * Checks the first-launch flow under Robolectric against a local test server: the help page shown
 * on first start, where its Finish action leads, and the picker of favourite titles. State passes
 * through the app's Property preferences, which tests set before building activities and read back
 * after clicks. The picker test signs in, waits for the entitlement sync to fill the tabs, picks
 * two titles and recreates the activity to see the picks survive. It then polls until both the
 * server's favourites and the local favorites provider hold the same ids. Polling goes through
 * waitFor, which runs started services and idles between checks.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syvalio.discovery.StartTest.runStartedServices;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syvalio.discovery.activity.firstTimePicker.FirstTimePickerActivity;
import com.syvalio.discovery.activity.help.FirstTimeOpenActivity;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.SignInResponse;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.library.LibraryItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import server.BackendServer;

/**
 * The first-time help page and the picker of favourite titles.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeJobTest {

    /**
     * The shared application, used as the context for Property reads and writes and as the shadow
     * whose queue of started activities is cleared.
     */
    private final NimApplication app = (NimApplication) RuntimeEnvironment.getApplication();


    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void firstStartOpensTheHelpOnce() throws Exception {
        // With the first-open flag set, the launcher's next started activity must be the help
        // page.
        Property.FIRST_TIME_APP_OPEN.putBoolean(app, true);
        final Intent help = shadowOf(StartTest.startLauncher()).getNextStartedActivity();
        assertEquals(FirstTimeOpenActivity.class.getName(), help.getComponent().getClassName());

        // Finish clears the flag: later starts go straight to the library
        finishButton(Robolectric.buildActivity(FirstTimeOpenActivity.class, help).setup().get()).performClick();
        // Clearing the application's queue of started activities drops the intents left by the
        // first start. A null on the next line then means the second start opened nothing extra.
        shadowOf(app).clearNextStartedActivities();
        assertNull(shadowOf(StartTest.startLauncher()).getNextStartedActivity());
    }

    @Test
    public void firstTimeOpenFinishGoesOnToThePickerOrLibrary() throws Exception {
        // An active premium plan, the upgrade flag and the first-open flag together form the state
        // in which Finish leads on to the picker when there are no favourites.
        Property.UNLIMITED_STATUS.putString(app, UnlimitedStatus.ACTIVE.name());
        Property.PURCHASE_TYPE.putString(app, PurchaseType.UNLIMITED_PREMIUM.name());
        Property.APP_UPGRADE.putBoolean(app, true);
        Property.FIRST_TIME_APP_OPEN.putBoolean(app, true);

        // No favourites and full access: Finish opens the picker in a cleared task
        FirstTimeOpenActivity help = Robolectric.buildActivity(FirstTimeOpenActivity.class, firstTimeOpenIntent(false)).setup().get();
        finishButton(help).performClick();
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(FirstTimePickerActivity.class.getName(), next.getComponent().getClassName());
        // The flags are compared exactly: the picker must start in a new, cleared task and carry
        // no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(help.isFinishing());
        // Finish must clear both flags. Passing true as the default means a missing key would also
        // fail these checks.
        assertFalse(Property.APP_UPGRADE.getBoolean(app, true));
        assertFalse(Property.FIRST_TIME_APP_OPEN.getBoolean(app, true));

        // With favourites: Library, with the category passed on
        help = Robolectric.buildActivity(FirstTimeOpenActivity.class, firstTimeOpenIntent(true)).setup().get();
        finishButton(help).performClick();
        next = shadowOf(help).getNextStartedActivity();
        assertEquals(Library.class.getName(), next.getComponent().getClassName());
        // The libraryCategory extra of 3 put by firstTimeOpenIntent is passed to Library
        // unchanged.
        assertEquals(3L, next.getLongExtra("libraryCategory", 0));
    }

    @Test
    public void pickingTwoTitlesAndDoneMakesThemFavourites() throws Exception {
        signIn("picker@example.com", "UNLIMITED_PREMIUM");

        // The controller is kept so the same activity can be recreated later in the test.
        final ActivityController<FirstTimePickerActivity> controller = Robolectric.buildActivity(FirstTimePickerActivity.class).setup();
        final FirstTimePickerActivity first = controller.get();
        // The entitlement sync fills the categories, shown as tabs over pages of titles
        waitFor(() -> StartTest.visibleTexts(first.getWindow().getDecorView()).containsAll(Arrays.asList(
                "News & Politics", "Science & Nature", "Food & Travel", "The Weekly Ledger")));

        // Clicking the row picks the title, and a single pick is enough to enable the Done action.
        item(first, "The Weekly Ledger").performClick();
        assertTrue(((Toolbar) first.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_done).isEnabled());
        ((TabLayout) first.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting the second tab shows another page of titles. Waiting for its text means the
        // click doesn't happen before the page is laid out.
        waitFor(() -> StartTest.visibleTexts(first.getWindow().getDecorView()).contains("Orbit Science"));
        item(first, "Orbit Science").performClick();

        // The picks are kept across recreation
        final FirstTimePickerActivity picker = controller.recreate().get();
        // After recreation the two clicked titles must still be picked, expected here as ids 101
        // and 102.
        assertTrue(picker.isTitlePicked(101L) && picker.isTitlePicked(102L));
        final Toolbar toolbar = (Toolbar) picker.findViewById(R.id.action_bar);
        // performIdentifierAction returns true when the Done item is handled. Library is then
        // started with fromPicker set, and shouldShowPicker turns false.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_done, 0));
        final Intent library = shadowOf(picker).getNextStartedActivity();
        assertEquals(Library.class.getName(), library.getComponent().getClassName());
        assertTrue(library.getBooleanExtra("fromPicker", false));
        assertFalse(FirstTimePickerActivity.shouldShowPicker());
        // Favourites reach the server and the local provider asynchronously, so each side is
        // polled. Comparing sets ignores order and duplicates.
        waitFor(() -> serverFavorites().equals(new LinkedHashSet<>(Arrays.asList(101L, 102L))));
        // The titles Library's Favorites list shows
        waitFor(() -> localFavorites().equals(new LinkedHashSet<>(Arrays.asList(101L, 102L))));
    }

    @Test
    public void pickerShowsOnlyWithFullAccessNotYetShownAndNotALaCarte() {
        // With no plan stored, the picker is off.
        assertFalse(FirstTimePickerActivity.shouldShowPicker());

        Property.UNLIMITED_STATUS.putString(app, UnlimitedStatus.ACTIVE.name());
        Property.PURCHASE_TYPE.putString(app, PurchaseType.UNLIMITED_BASIC.name());
        assertTrue(FirstTimePickerActivity.shouldShowPicker());

        // À-la-carte has full access but no picker
        Property.UNLIMITED_STATUS.putString(app, UnlimitedStatus.NONE.name());
        Property.PURCHASE_TYPE.putString(app, PurchaseType.A_LA_CARTE.name());
        assertFalse(FirstTimePickerActivity.shouldShowPicker());

        Property.PURCHASE_TYPE.putString(app, PurchaseType.UNLIMITED_PREMIUM.name());
        // A cancelled premium plan that is still entitled shows the picker, but only until
        // FIRST_TIME_PICKER_SHOWN is set.
        Property.UNLIMITED_STATUS.putString(app, UnlimitedStatus.PREMIUM_CANCELLED_ENTITLED.name());
        assertTrue(FirstTimePickerActivity.shouldShowPicker());
        Property.FIRST_TIME_PICKER_SHOWN.putBoolean(app, true);
        assertFalse(FirstTimePickerActivity.shouldShowPicker());
    }

    /**
     * The intent AuthenticationActivity sends after sign-in on an upgrade.
     */
    private Intent firstTimeOpenIntent(boolean hasFavorites) {
        // The extras and the NEW_TASK with CLEAR_TASK flags match the ones the Finish tests check.
        // titleNkc is put as an explicit null so the key exists without a value.
        final Intent intent = new Intent(app, FirstTimeOpenActivity.class);
        intent.putExtra("hasFavorites", hasFavorites);
        intent.putExtra("libraryCategory", 3L);
        intent.putExtra("signInFrom", "library");
        intent.putExtra("titleNkc", (String) null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    private static View finishButton(FirstTimeOpenActivity activity) {
        // Finish is the action view inside the toolbar menu item, so clicks go to that view rather
        // than through the menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_finish).getActionView();
    }

    /**
     * An account made with the app's createAccount call, given a plan, with the credentials the app's sign-in writes.
     */
    private void signIn(String email, String plan) {
        // Creates the account through the app's own API, blocking on the first emission, and then
        // grants the plan on the server.
        final SignInResponse.Session session = ApiProvider.getStoreApi()
                .createAccount("android", email, "secret1", false).blockingFirst().result;
        assertTrue(BackendServer.grantPlanForTests(email, plan));
        Property.STORE_AUTH_TOKEN.setString(session.storeAuthToken);
        Property.USER_ID.putLong(app, session.user.id);
        Property.USERNAME.setString(session.user.email);
        // Once the token, user id and username are written, the app must count as logged in.
        assertTrue(NimApplication.isLoggedIn());
    }

    private static Set<Long> serverFavorites() throws Exception {
        // Reads the favourites synchronously through the secure API. If this throws, waitFor
        // passes the exception on and the test fails.
        return new LinkedHashSet<>(Arrays.asList(ApiProvider.getSecureStoreApi().getFavorites().execute().body().result.titleIds));
    }

    private Set<Long> localFavorites() {
        final Set<Long> ids = new LinkedHashSet<>();
        // Only _id is projected and the rows are sorted by it. try-with-resources closes the
        // cursor even if reading fails.
        try (Cursor cursor = app.getContentResolver().query(IssueContract.favoriteTitlesUri, new String[] { "_id" }, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    /**
     * The list row (LibraryItemView) that shows the text.
     */
    private static View item(FirstTimePickerActivity activity, String text) {
        // The climb starts at the TextView whose text matches exactly and goes up parent by parent
        // until it reaches the enclosing LibraryItemView.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!(view instanceof LibraryItemView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth-first search that skips any view that is not VISIBLE, together with its whole subtree.
     * It matches the full text exactly and returns the first hit in child order.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                final View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times with 50 ms sleeps, about ten seconds, running started services and
        // idling between tries. The final assert checks once more, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            runStartedServices();
            StartTest.idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
