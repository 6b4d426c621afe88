package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.search.ArticleSearchFragment;
import com.syvalio.discovery.activity.search.ArticleSearchViewModel;
import com.syvalio.discovery.activity.search.ArticleSearchViewModelFactory;
import com.syvalio.discovery.activity.search.SortOrder;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.request.EntitlementsWebserviceRequest;
import com.syvalio.discovery.api.request.NewsstandWebserviceRequest;
import com.syvalio.discovery.api.response.SignInResponse;
import com.syvalio.discovery.model.SearchTitle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.BackendServer;

/**
 * Issue 15: searching stories (search API) and magazines (local database), refine and sort.
 * Nothing in the app hosts ArticleSearchFragment, so a plain AppCompatActivity hosts it here.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    private AppCompatActivity activity;
    private ArticleSearchFragment fragment;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // search/config needs a signed-in user: the credentials the app's sign-in writes
        final SignInResponse.Session session = ApiProvider.getStoreApi()
                .createAccount("android", "searcher@example.com", "secret1", false).blockingFirst().result;
        Property.STORE_AUTH_TOKEN.setString(session.storeAuthToken);
        Property.SEARCH_AUTH_TOKEN.setString(session.searchAuthToken);
        // the catalogue sync fills the titles and issues the magazine search reads
        new NewsstandWebserviceRequest().run();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new ArticleSearchFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void queryFindsTheMatchingStories() throws Exception {
        // a paid account, and the app's entitlement sync, so the tapped story opens in the reader
        BackendServer.grantPlanForTests("searcher@example.com", "UNLIMITED_PREMIUM");
        EntitlementsWebserviceRequest.fetchEntitlements();
        submit("moon");
        final List<String> texts = waitForText("Mapping the dark side of the moon");
        assertTrue(texts.toString(), texts.contains("Stories (1)"));
        assertTrue(texts.toString(), texts.contains("Orbit Science"));
        // the highlighted title: the matched word is bold
        final TextView title = (TextView) activity.findViewById(R.id.title);
        final Spanned spanned = (Spanned) title.getText();
        final StyleSpan[] bold = spanned.getSpans(0, spanned.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("moon", spanned.subSequence(spanned.getSpanStart(bold[0]), spanned.getSpanEnd(bold[0])).toString());

        activity.findViewById(R.id.article_search_result_container).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(NIMReader.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void queryFindsAMagazineAndOpensIt() throws Exception {
        submit("ledger");
        final View magazine = waitForView(R.id.search_magazine_results);
        final ViewGroup list = (ViewGroup) magazine;
        assertTrue(list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssuesActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void refineToOneTitle() throws Exception {
        submit("the");
        final ArticleSearchViewModel model = ViewModelProviders.of(fragment, new ArticleSearchViewModelFactory())
                .get(ArticleSearchViewModel.class);
        for (int i = 0; i < 100 && (model.searchTitlesLiveData.getValue() == null
                || model.searchTitlesLiveData.getValue().size() < 2); i++) {
            Thread.sleep(50);
            idle();
        }
        final SearchTitle ledger = model.searchTitlesLiveData.getValue().get("The Weekly Ledger");
        final String ledgerOnly = "Stories (" + ledger.count + ")";
        assertFalse(visibleTexts(activity.getWindow().getDecorView()).contains(ledgerOnly));

        // the sort item opens the refine dialog: tick one title and apply
        shadowOf(activity).clickMenuItem(R.id.sort);
        idle();
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag("searchRefineDialog")).getDialog();
        final View box = findText(dialog.getWindow().getDecorView(), "The Weekly Ledger (" + ledger.count + ")");
        box.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final List<String> texts = waitForText(ledgerOnly);
        assertTrue(texts.toString(), texts.contains(ledgerOnly));
        for (SearchTitle title : model.searchTitlesLiveData.getValue().values()) {
            assertEquals(title.titleName, title == ledger, title.checked);
        }
    }

    @Test
    public void queryParamsForEachSortAndFilter() throws Exception {
        final Method build = ArticleSearchViewModel.class.getDeclaredMethod("buildQueryParams",
                String.class, int.class, SortOrder.class, String.class);
        build.setAccessible(true);
        final Map<String, String> best = (Map<String, String>) build.invoke(null, "moon's \"dark\"-side", 30,
                SortOrder.bestMatch, "+title_key_code:(ORBIT)");
        assertEquals("moon s  dark  side", best.get("q"));
        assertEquals("30", best.get("start"));
        assertEquals("", best.get("sort"));
        assertEquals("+device_classes:" + NimEnv.getDeviceClassName() + " +title_key_code:(ORBIT)", best.get("fq"));
        final Map<String, String> newest = (Map<String, String>) build.invoke(null, "moon", 0,
                SortOrder.newestFirst, null);
        assertEquals("cover_sort_date desc", newest.get("sort"));
        assertFalse(newest.containsKey("fq"));

        final Method join = ArticleSearchViewModel.class.getDeclaredMethod("joinTitles", List.class);
        join.setAccessible(true);
        assertEquals("+title_key_code:(LEDGER OR ORBIT)", join.invoke(null, Arrays.asList(
                new SearchTitle("The Weekly Ledger", "LEDGER", 3), new SearchTitle("Orbit Science", "ORBIT", 2))));
        assertEquals("", join.invoke(null, Collections.emptyList()));
    }

    private void submit(String query) {
        final SearchView searchView = find(activity.getWindow().getDecorView(), SearchView.class);
        searchView.setQuery(query, true);
        idle();
    }

    private View waitForView(int id) throws InterruptedException {
        View view = activity.findViewById(id);
        for (int i = 0; i < 100 && (view == null || view.getVisibility() != View.VISIBLE
                || ((ViewGroup) view).getChildCount() == 0); i++) {
            Thread.sleep(50);
            idle();
            view = activity.findViewById(id);
        }
        return view;
    }

    private List<String> waitForText(String wanted) throws InterruptedException {
        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        for (int i = 0; i < 100 && !texts.contains(wanted); i++) {
            Thread.sleep(50);
            idle();
            texts = visibleTexts(activity.getWindow().getDecorView());
        }
        return texts;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

    private static List<String> visibleTexts(View view) {
        final List<String> texts = new ArrayList<>();
        collect(view, texts);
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
}
