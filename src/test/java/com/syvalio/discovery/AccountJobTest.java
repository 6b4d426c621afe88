/*
 * Drives account flows through Robolectric activities against a local HTTP server started for each
 * test, typing into the visible form of AuthenticationActivity and clicking its button. waitFor
 * awaits background work by polling a condition while idling the main looper. Each test then
 * checks NimApplication.isLoggedIn, stored Property values, the latest dialog or the next started
 * activity. Accounts a test needs beforehand are created by post with a separate OkHttpClient. The
 * helpers take the sign-in form to be the ViewFlipper's current child.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.appboy.Appboy;
import com.syvalio.discovery.activity.authentication.AuthenticationActivity;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.db.EntitlementDatabase;

import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Create an account, sign in and sign out, from AuthenticationActivity opened the way
 * Library opens it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

    /**
     * Base URL returned by TestServer.start; relative paths are appended to it directly, so it
     * must end with a separator.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void createAccount() {
        final AuthenticationActivity activity = open();
        // Called before submit, so submit fills the form that is shown after this click.
        activity.onCreateAccountClicked(null);
        submit(activity, "new.reader@example.com", "secret1");

        // Waits for the account call to finish the activity, for up to about five seconds.
        waitFor(activity::isFinishing);
        assertSignedIn("new.reader@example.com");
        // A new free account has no favourites and no full access: Library opens
        assertEquals(Library.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createAccountWithATakenEmailShowsTheDuplicateMessage() throws Exception {
        // Creates the account first, so the form's request hits an email that already exists.
        post("secure/accounts", "email=taken@example.com&password=secret1");
        final AuthenticationActivity activity = open();
        activity.onCreateAccountClicked(null);
        submit(activity, "taken@example.com", "secret1");

        // Success is not expected here, so the test waits for a dialog rather than for the
        // activity to finish.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertDialogSays(R.string.kc_error_alert_invalid_provider_response);
        assertFalse(NimApplication.isLoggedIn());
    }

    @Test
    public void signIn() throws Exception {
        post("secure/accounts", "email=reader@example.com&password=secret1");
        // setup takes the activity through create, start and resume, so the drawer exists to be
        // tapped.
        final Library library = Robolectric.buildActivity(Library.class).setup().get();
        TestServer.tapDrawerItem(library, "Sign In");
        // The drawer tap only records the next activity under Robolectric, so the test builds
        // AuthenticationActivity from that recorded intent itself.
        final Intent started = shadowOf(library).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
        final AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class, started).setup().get();
        submit(activity, "reader@example.com", "secret1");

        waitFor(activity::isFinishing);
        assertSignedIn("reader@example.com");
        assertEquals(Library.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithAWrongPasswordShowsTheAuthenticationFailure() throws Exception {
        post("secure/accounts", "email=reader@example.com&password=secret1");
        final AuthenticationActivity activity = open();
        submit(activity, "reader@example.com", "wrong-password");

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertDialogSays(R.string.authentication_error_account);
        assertFalse(NimApplication.isLoggedIn());
    }

    @Test
    public void theFormRefusesAnEmptyField() {
        final AuthenticationActivity activity = open();
        // Checks the button after each edit, so the form must update its enabled state at once as
        // the text changes.
        final View form = form(activity);
        ((EditText) form.findViewById(R.id.login_edittext_refid)).setText("reader@example.com");
        assertFalse(form.findViewById(R.id.sign_in_button).isEnabled());
        ((EditText) form.findViewById(R.id.nim_sync_open_subtitle)).setText("secret1");
        assertTrue(form.findViewById(R.id.sign_in_button).isEnabled());
        ((EditText) form.findViewById(R.id.login_edittext_refid)).setText("");
        assertFalse(form.findViewById(R.id.sign_in_button).isEnabled());
    }

    @Test
    public void signOut() throws Exception {
        post("secure/accounts", "email=reader@example.com&password=secret1");
        final AuthenticationActivity activity = open();
        submit(activity, "reader@example.com", "secret1");
        // Only sign-in state is awaited, not finishing, because this activity is not used again.
        waitFor(NimApplication::isLoggedIn);

        final Library library = Robolectric.buildActivity(Library.class).setup().get();
        TestServer.tapDrawerItem(library, "Sign Out");

        assertFalse(NimApplication.isLoggedIn());
        // Sign-out must clear the stored username to null, not to an empty string.
        assertEquals(null, Property.USERNAME.getDefaultString(RuntimeEnvironment.getApplication()));
        final Intent reopened = shadowOf(library).getNextStartedActivity();
        assertEquals(Library.class.getName(), reopened.getComponent().getClassName());
        // Signing out restarts Library and finishes the old instance.
        assertTrue(library.isFinishing());
    }

    @Test
    public void aMissingAuthTokenAnswerSignsTheUserOut() throws Exception {
        final NimApplication app = NimApplication.getInstance();
        // Seeds a signed-in state directly in the preferences, so only the API call below can sign
        // the user out.
        Property.USER_ID.putLong(app, 42L);
        Property.STORE_AUTH_TOKEN.putString(app, "expired");
        assertTrue(NimApplication.isLoggedIn());

        // execute is synchronous, so the sign-out must already have happened when it returns.
        ApiProvider.getSecureStoreApi().getEntitlementsAccess().execute();

        assertFalse(NimApplication.isLoggedIn());
    }

    @Test
    public void isLoggedInNeedsAUserIdAndAStoreToken() {
        final NimApplication app = NimApplication.getInstance();
        // Each step changes one value, so the assertions show that both a user id and a store
        // token are required.
        Property.USER_ID.putLong(app, 42L);
        assertFalse(NimApplication.isLoggedIn());
        Property.STORE_AUTH_TOKEN.putString(app, "token");
        assertTrue(NimApplication.isLoggedIn());
        // Zero counts as no user id, even while the token remains.
        Property.USER_ID.putLong(app, 0L);
        assertFalse(NimApplication.isLoggedIn());
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the sign-in screen with the extras Library.onSignInButtonClicked gives it. */
    private static AuthenticationActivity open() {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticationActivity.class);
        intent.putExtra("fromBrowse", true);
        return Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
    }

    private static View form(AuthenticationActivity activity) {
        // Returns whichever child the flipper shows, so the field ids below resolve in the
        // create-account form as well as in sign-in.
        return ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getCurrentView();
    }

    private static void submit(AuthenticationActivity activity, String email, String password) {
        final View form = form(activity);
        ((EditText) form.findViewById(R.id.login_edittext_refid)).setText(email);
        ((EditText) form.findViewById(R.id.nim_sync_open_subtitle)).setText(password);
        final View button = form.findViewById(R.id.sign_in_button);
        // Fails the test before the click if either field leaves the button disabled.
        assertTrue(button.isEnabled());
        button.performClick();
    }

    private static void assertSignedIn(String email) {
        final NimApplication app = NimApplication.getInstance();
        assertTrue(NimApplication.isLoggedIn());
        assertEquals(email, Property.USERNAME.getDefaultString(app));
        final long userId = Property.USER_ID.getLongDefault(app);
        assertFalse(Property.COLLECTIONS_AUTH_TOKEN.getDefaultString(app).isEmpty());
        // Also checks that the Appboy current user id is the stored user id after the fixed
        // prefix.
        assertEquals("SK" + userId, Appboy.getInstance(app).getCurrentUser().getUserId());
    }

    private static void assertDialogSays(int message) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Finds the message by the design library's message id, so the dialog must use that
        // layout.
        final TextView text = dialog.findViewById(android.support.design.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(message), text.getText().toString());
    }

    /** Sends a form to the stand-in with a client of its own, so no cookie reaches the app's store. */
    private void post(String path, String form) throws Exception {
        final Request request = new Request.Builder().url(base + path)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Any answer other than 200 fails the test here, before any activity is opened.
            assertEquals(200, response.code());
        }
    }

    private static void idle() {
        // Runs every task posted to the main looper, so callbacks from finished background work
        // can deliver their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls at most 100 times with a 50 ms sleep, about 5 s in all, and stops early once the
        // condition holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // Checks once more after the loop, so a condition still false after the last attempt fails
        // with a plain assertion.
        assertTrue(condition.getAsBoolean());
    }
}
