package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syvalio.discovery.activity.authentication.AuthenticationActivity;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.api.request.NewsstandWebserviceRequest;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.view.LibraryAdapterBase;
import com.syvalio.discovery.view.library.LibraryItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * Issue 12: a title's issues, downloading an issue, and keeping storage in bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuesJobTest {

    private final NimApplication app = (NimApplication) RuntimeEnvironment.getApplication();

    private String base;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        ReflectionHelpers.setStaticField(NimApplication.class, "instance", app);
        ReflectionHelpers.setStaticField(Property.class, "cachedEditor", null);
        ReflectionHelpers.setStaticField(EntitlementDatabase.class, "instance", null);
        base = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void listATitlesIssues() throws Exception {
        final IssuesActivity activity = openIssues(102);
        // Newest first; the prerelease issue 1023 is left out for a user without the privilege
        waitFor(() -> issueIds(activity).size() == 2);
        assertEquals(java.util.Arrays.asList("1022", "1021"), issueIds(activity));
        assertTrue(visibleTexts(activity).contains("May 2024"));
    }

    @Test
    public void downloadAnEntitledIssue() throws Exception {
        signIn("reader@example.com", "UNLIMITED_PREMIUM");
        final IssuesActivity activity = openIssues(101);
        waitFor(() -> visibleTexts(activity).toString().contains("May 20, 2024"));
        item(activity, "May 20, 2024").findViewById(R.id.action_menu).performClick();
        waitFor(() -> state(101, "1013") == ContentStatus.State.COMPLETE);
    }

    // ---------------------------------------------------------------------------------------------

    private IssuesActivity openIssues(long titleId) throws Exception {
        new NewsstandWebserviceRequest().run();
        final Cursor cursor = app.getContentResolver().query(IssueContract.titleUri(titleId), null, null, null, null);
        final Title title;
        try {
            assertTrue(cursor.moveToFirst());
            title = new Title(titleId, cursor);
        } finally {
            cursor.close();
        }
        final Intent intent = IssuesActivity.createIntent(app, title, OpenFrom.fromAllTitles(), false);
        return Robolectric.buildActivity(IssuesActivity.class, intent).setup().get();
    }

    private static List<String> issueIds(IssuesActivity activity) {
        final Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.issues_container);
        final LibraryAdapterBase adapter = ReflectionHelpers.getField(fragment, "adapter");
        final List<String> ids = new ArrayList<>();
        if (adapter != null && adapter.issues != null) {
            for (Issue issue : adapter.issues) {
                ids.add(issue.getIssueId());
            }
        }
        return ids;
    }

    private ContentStatus.State state(long titleId, String issueId) {
        final Cursor cursor = app.getContentResolver().query(IssueContract.issuesForTitle(titleId),
                IssueContract.Issue.fullProjection, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final Issue issue = new Issue(cursor);
                if (issueId.equals(issue.getIssueId())) {
                    System.out.println("STATE " + issue.getState());
                    return issue.getState();
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Creates the account on the stand-in, gives it a plan and signs in through the app's sign-in screen.
     */
    private void signIn(String email, String plan) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(base + "secure/accounts").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + email + "&password=secret1").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        assertTrue(BackendServer.grantPlanForTests(email, plan));

        final Intent intent = new Intent(app, AuthenticationActivity.class).putExtra("fromBrowse", true);
        final AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
        final View form = ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getCurrentView();
        ((EditText) form.findViewById(R.id.login_edittext_refid)).setText(email);
        ((EditText) form.findViewById(R.id.nim_sync_open_subtitle)).setText("secret1");
        form.findViewById(R.id.sign_in_button).performClick();
        waitFor(NimApplication::isLoggedIn);
    }

    /**
     * The list row (LibraryItemView) that shows the text.
     */
    private static View item(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        while (!(view instanceof LibraryItemView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> visibleTexts(Activity activity) {
        final List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs started services (Robolectric only records startService) and the main looper until the
     * condition holds, at most 10 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
        assertTrue(condition.getAsBoolean());
    }
}
