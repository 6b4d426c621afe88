/*
 * Robolectric tests follow app links and purchase prompts to the screen or browser intent they
 * open, with a test server started before each test. openLink hands a VIEW intent to URLHandler
 * and returns the first activity it starts, while URLWrapper is also parsed directly to check its
 * match codes and extracted fields. The end-of-life date is written into the app's preferences,
 * and whether the app counts as past end of life decides whether a title link reaches the title's
 * issues or falls back to Library. The upsell tests check that the continue and positive buttons
 * open the trial URL with the app's query parameters.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.graphics.Matrix;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.activity.Tombstone;
import com.syvalio.discovery.activity.URLWrapper;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.url.URLHandler;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.IssueApi;
import com.syvalio.discovery.api.request.EntitlementsWebserviceRequest;
import com.syvalio.discovery.api.request.NewsstandWebserviceRequest;
import com.syvalio.discovery.api.response.SignInResponse;
import com.syvalio.discovery.dialog.UpsellDialog;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.repository.IssueNotFoundException;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UrlUtil;
import com.syvalio.discovery.view.library.IssueFilterType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.ParseException;

import server.BackendServer;

/**
 * Deep links through URLHandler, the subscribe upsell and the end-of-life screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {

    /** Deep links on the first host the app routes (res/values arrays protocols_array) */
    private static String host;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Built from the first entry of the protocols array, so the links follow whichever host
        // the app lists first.
        host = "http://" + RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.protocols_array)[0] + "/";
    }

    @After
    public void tearDown() {
        // Stopped after each test, failed ones too.
        TestServer.stop();
    }

    private static void setEndOfLifeDate(String value) {
        // commit() writes synchronously, so the next isPastEndOfLife call already sees the value.
        Property.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Property.END_OF_LIFE_DATE.name(), value).commit();
    }

    private static Intent openLink(String link) {
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The link arrives as a VIEW intent and the handler is fully set up; routing must happen
        // during setup, since the started intent is read right after.
        final URLHandler handler = Robolectric.buildActivity(URLHandler.class, view).setup().get();
        final Intent next = shadowOf(handler).getNextStartedActivity();
        // Fails when the handler starts nothing.
        assertNotNull(next);
        return next;
    }

    @Test
    public void linkPastEndOfLifeGoesToLibrary() {
        // The default date resource is empty, so the fallback build date decides
        assertTrue(NimApplication.isPastEndOfLife());

        // Past end of life, a title link lands on Library, not on the title's issues.
        final Intent next = openLink(host + "dl/content/ORBIT");
        assertEquals(Library.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void titleLinkOpensTitleIssues() {
        // A date far in the future keeps the app before end of life.
        setEndOfLifeDate("12-31-2999");
        // Runs the newsstand request synchronously before the link is followed.
        new NewsstandWebserviceRequest().run();

        final Intent next = openLink(host + "dl/content/ORBIT");
        assertEquals(IssuesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anIssueTheStoreDoesNotHaveIsReportedAsNotFound() {
        // A link's cover date that the store answers with 404
        try {
            // blockingFirst rethrows a checked error wrapped in a RuntimeException, which is why
            // the cause is checked.
            IssueApi.getIssue("ORBIT", "2099-01-01").blockingFirst();
            // Reached only when the store returned an issue.
            fail();
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IssueNotFoundException);
        }
    }

    @Test
    public void upsellOpensTrialUrl() {
        // The start-plan button of the upsell tab a signed-out user sees
        final AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The upsell fragment sits in a plain activity; commitNow adds it synchronously so its
        // button can be clicked at once.
        screen.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, LibraryUpsellFragment.newInstance(IssueFilterType.NONE)).commitNow();
        screen.findViewById(R.id.startTrial).performClick();
        final Intent upsellIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SubscribeUpsell.class.getName(), upsellIntent.getComponent().getClassName());

        // The SubscribeUpsell intent is replayed into a new activity whose continue button opens
        // the browser.
        final SubscribeUpsell upsell = Robolectric.buildActivity(SubscribeUpsell.class, upsellIntent).setup().get();
        upsell.findViewById(R.id.subscribe_upsell_continue).performClick();

        final Intent browser = shadowOf(upsell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        final Uri uri = browser.getData();
        final String trialUrl = Property.START_TRIAL_URL.getDefaultString(upsell);
        // The trial URL followed by a query string; each parameter is checked by name below.
        assertTrue(uri.toString().startsWith(trialUrl + "?"));
        assertEquals("true", uri.getQueryParameter("fromReader"));
        assertEquals("true", uri.getQueryParameter("skipSplash"));
        // Sales channel, artifact id, board and build id come from the app's environment and the
        // device build.
        assertEquals(NimEnv.getSalesChannel(), uri.getQueryParameter("sc"));
        assertEquals(NimEnv.getArtifactId(), uri.getQueryParameter("nc"));
        assertEquals(Build.BOARD, uri.getQueryParameter("bd"));
        assertEquals(Build.ID, uri.getQueryParameter("id"));
    }

    @Test
    public void premiumUpsellDialogOpensTrialUrl() throws Exception {
        // A basic plan, granted by the server and synced by the app, meets a premium title
        final SignInResponse.Session session = ApiProvider.getStoreApi()
                .createAccount("android", "basic@example.com", "secret1", false).blockingFirst().result;
        // Store token and user id are stored as a sign-in would, so the entitlements request acts
        // for this account.
        Property.STORE_AUTH_TOKEN.setString(session.storeAuthToken);
        Property.USER_ID.putLong(RuntimeEnvironment.getApplication(), session.user.id);
        // The server grants the basic plan and the entitlements request syncs it, so the current
        // plan reads basic.
        assertTrue(BackendServer.grantPlanForTests("basic@example.com", PurchaseType.UNLIMITED_BASIC.name()));
        new EntitlementsWebserviceRequest().run();
        assertEquals(PurchaseType.UNLIMITED_BASIC, PurchaseType.getCurrent());

        final AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A premium title met with a basic plan must bring up the dialog; the looper is idled so
        // it is shown.
        assertTrue(UpsellDialog.showUpsell(screen, Title.SubscriptionType.UNLIMITED_PREMIUM, 101L, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The dialog opens the trial URL exactly as UrlUtil builds it, compared as a whole Uri.
        assertEquals(UrlUtil.buildUrl(Property.START_TRIAL_URL.getDefaultString(screen)), browser.getData());
    }

    @Test
    public void tombstoneButtonOpensSupportPage() {
        final Tombstone tombstone = Robolectric.buildActivity(Tombstone.class).setup().get();
        final ViewGroup content = tombstone.findViewById(android.R.id.content);
        // The layout's root is the content frame's first child; its last child is the support
        // button clicked below.
        final ViewGroup root = (ViewGroup) content.getChildAt(0);
        // The image is scaled so its width fills the shorter screen side
        final ImageView skull = tombstone.findViewById(R.id.skullImage);
        final DisplayMetrics metrics = tombstone.getResources().getDisplayMetrics();
        final float[] values = new float[9];
        skull.getImageMatrix().getValues(values);
        // Expected horizontal scale is the shorter screen side over the drawable's intrinsic
        // width, within 0.001: a 1080 by 1920 screen with a 540-pixel-wide image gives 1080 / 540
        // = 2.0.
        assertEquals(Math.min(metrics.widthPixels, metrics.heightPixels)
                / (float) skull.getDrawable().getIntrinsicWidth(), values[Matrix.MSCALE_X], 0.001f);

        root.getChildAt(root.getChildCount() - 1).performClick();

        final Intent browser = shadowOf(tombstone).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser receives the support link string unchanged.
        assertEquals(tombstone.getString(R.string.internal_support_link), browser.getDataString());
    }

    private static URLWrapper parse(String link) throws ParseException {
        // A fresh wrapper per link; parse fills its match code and fields or throws
        // ParseException.
        return new URLWrapper().parse(Uri.parse(link));
    }

    @Test
    public void urlWrapperMatchesEachRoute() throws Exception {
        URLWrapper wrapper = parse(host + "dl/content/ORBIT");
        // Each route has its own match code; a content link without a date also yields the content
        // id.
        assertEquals(2, wrapper.matchCode);
        assertEquals("ORBIT", wrapper.contentId);

        // An optional language prefix is accepted, and the date segment becomes coverSortDate.
        wrapper = parse(host + "en/dl/content/ORBIT/2024-05-06");
        assertEquals(3, wrapper.matchCode);
        assertEquals("ORBIT", wrapper.contentId);
        assertEquals("2024-05-06", wrapper.coverSortDate);

        assertEquals(4, parse(host + "dl/content/ORBIT/2024-05-06/rd/7").matchCode);
        final String legacyHost = "http://" + RuntimeEnvironment.getApplication().getString(R.string.legacy_deep_link_host) + "/";
        // The legacy host is accepted too; the segment after ri becomes the section id.
        wrapper = parse(legacyHost + "dl/content/ORBIT/2024-05-06/ri/s1");
        assertEquals(5, wrapper.matchCode);
        assertEquals("s1", wrapper.sectionId);
        assertEquals(6, parse(host + "dl/content/ORBIT/2024-05-06/rd/7/s1").matchCode);
        assertEquals(7, parse(host + "dl/content").matchCode);
        assertEquals("c9", parse(host + "fr/dl/collection/c9").collectionId);
        assertEquals(3L, parse(host + "dl/category/3").categoryId);
        // Each dl/view name maps to its own code, from 10 to 16 with 15 not covered here.
        assertEquals(10, parse(host + "dl/view/highlights").matchCode);
        assertEquals(11, parse(host + "dl/view/favorites").matchCode);
        assertEquals(12, parse(host + "dl/view/usercollections").matchCode);
        assertEquals(13, parse(host + "dl/view/downloads").matchCode);
        assertEquals(14, parse(host + "dl/view/settings").matchCode);
        assertEquals(16, parse(host + "dl/view/signin").matchCode);
        // The legacy host's "uni" links are resolved by redirect
        assertEquals(17, parse(legacyHost + "uni/abc").matchCode);

        // An unknown path, a foreign host, a non-numeric category and a malformed date must each
        // throw ParseException; fail(bad) names any link that parsed.
        for (String bad : new String[] {host + "dl/unknown", "http://example.invalid/dl/content/ORBIT",
                host + "dl/category/abc", host + "dl/content/ORBIT/not-a-date"}) {
            try {
                parse(bad);
                fail(bad);
            } catch (ParseException expected) {
                // expected
            }
        }
    }

    @Test
    public void endOfLifeDateParsing() {
        // The stored date is compared with now: a far-future date is not past, a long-gone one is.
        setEndOfLifeDate("12-31-2999");
        assertFalse(NimApplication.isPastEndOfLife());
        setEndOfLifeDate("01-01-2000");
        assertTrue(NimApplication.isPastEndOfLife());
        // A date that doesn't parse falls back to the build date, which is past
        setEndOfLifeDate("never");
        assertTrue(NimApplication.isPastEndOfLife());
    }
}
