/*
 * Exercises the Highlights story and magazine search end to end under Robolectric, against a local
 * test server that is started fresh before each test and stopped after it. Most tests begin with
 * openSearch, which signs in, starts the launcher, waits for the library sync, switches to
 * Highlights and expands the toolbar search. After that, submit, refine, apply and dialog drive
 * the search fragment through the shared library field. Results arrive off the main thread, so
 * assertions read the visible texts and poll with TestServer.waitFor, while idle drains the main
 * looper after each UI action. One test calls the view model's private query builders directly by
 * reflection.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvalio.discovery.activity.highlights.HighlightsFragment;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.search.ArticleSearchFragment;
import com.syvalio.discovery.activity.search.ArticleSearchViewModel;
import com.syvalio.discovery.activity.search.SortOrder;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.model.SearchTitle;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * On Highlights, the launcher's toolbar search opens the story and magazine
 * search (search API and local database), with refine and sort.
 */
@RunWith(RobolectricTestRunner.class)
// a screen tall enough for both stories of a query
@Config(qualifiers = "h800dp")
public class SearchJobTest {

    /**
     * Activity under test, set by openSearch or by the rotation test; every helper reads its
     * toolbar, current fragment or shadow, so it must be assigned before any helper runs.
     */
    private Library library;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps accounts and data from leaking between tests.
        TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /**
     * From the launcher: Highlights, then the toolbar's search.
     */
    private void openSearch() throws Exception {
        // touch mode, as on a phone: the field gets focus from taps only
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // a paid account, so a story opens in the reader; search/config needs a signed-in user
        TestServer.signIn("searcher@example.com", "UNLIMITED_PREMIUM");
        // The cast assumes the signed-in launcher lands on Library; any other first screen fails
        // here with a ClassCastException.
        library = (Library) StartTest.startLauncher();
        // the launcher's library sync fills the titles and issues the magazine search reads
        TestServer.waitFor(() -> EntitlementDatabase.getInstance().countRows("title", null, null) == 4);
        ((BottomNavigationView) library.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.menu_highlights);
        // Draining the looper commits the fragment switch before the toolbar menu is read below.
        idle();
        ((SearchView) library.toolbar.getMenu().findItem(R.id.action_library_search).getActionView()).setIconified(false);
        // Expanding the library's search view is what makes Library swap in the story search; the
        // idle lets that transaction run.
        idle();
        // what the sign-in started before
        shadowOf(library).clearNextStartedActivities();
    }

    @Test
    public void highlightsSearchFindsStoriesAndMagazines() throws Exception {
        openSearch();
        // the story search's own field replaces the library's
        assertTrue(library.currentFragment instanceof ArticleSearchFragment);
        assertFalse(library.toolbar.getMenu().findItem(R.id.action_library_search).isVisible());

        submit("trail");
        // The story count header appears only after the search API has answered, so texts() is
        // read again on every poll.
        TestServer.waitFor(() -> texts().contains("Stories (2)"));
        final List<String> texts = texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Magazines (1)", "Old woods, new trails",
                "Packing light for long trails", "Field & Forest", "Table & Trail")));
        // the highlighted title: the matched word is bold
        final Spanned title = (Spanned) ((TextView) library.findViewById(R.id.title)).getText();
        // Only the first bold span is checked; a title with no bold span would throw
        // ArrayIndexOutOfBoundsException on bold[0] rather than fail an assertion.
        final StyleSpan[] bold = title.getSpans(0, title.length(), StyleSpan.class);
        assertEquals("trails", title.subSequence(title.getSpanStart(bold[0]), title.getSpanEnd(bold[0])).toString());

        // findViewById returns the first matching row in the view tree, so this opens the top
        // story.
        library.findViewById(R.id.article_search_result_container).performClick();
        // nextStarted polls, because the reader may be started only after asynchronous work.
        assertEquals(NIMReader.class.getName(), nextStarted().getComponent().getClassName());
        ((ViewGroup) library.findViewById(R.id.search_magazine_results)).getChildAt(0).performClick();
        assertEquals(IssuesActivity.class.getName(), nextStarted().getComponent().getClassName());

        // no hits: neither stories nor magazines, only the empty row
        submit("zeppelin");
        // A count of exactly one is the single empty row; leftover story rows from the previous
        // query keep the count higher and make the wait time out.
        TestServer.waitFor(() -> ((RecyclerView) library.findViewById(R.id.story_results)).getAdapter().getItemCount() == 1);
        assertFalse(texts().toString(), texts().contains("Stories (2)") || texts().contains("Table & Trail"));

        // up returns to Highlights and the library's search
        TestServer.tapNavigationButton(library);
        idle();
        // The navigation tap must remove the search fragment and put Highlights back as the
        // current fragment.
        assertTrue(library.currentFragment instanceof HighlightsFragment);
        assertTrue(library.toolbar.getMenu().findItem(R.id.action_library_search).isVisible());
    }

    @Test
    public void theStorySearchStaysOpenWhenTheDeviceTurns() throws Exception {
        // Unlike openSearch, this sets no touch mode and waits for no sync, since only the
        // fragment's survival across recreation is checked.
        TestServer.signIn("searcher@example.com", "UNLIMITED_PREMIUM");
        // setup drives create, start and resume and makes the activity visible, in place of the
        // launcher start.
        final ActivityController<Library> controller = Robolectric.buildActivity(Library.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.menu_highlights);
        idle();
        ((SearchView) controller.get().toolbar.getMenu().findItem(R.id.action_library_search).getActionView()).setIconified(false);
        idle();

        // recreate destroys and rebuilds the activity the way a configuration change does; the new
        // instance must replace library for the checks that follow.
        library = controller.recreate().get();
        idle();
        assertTrue(library.currentFragment instanceof ArticleSearchFragment);
        // back closes the search, not the app
        library.onBackPressed();
        idle();
        // A finishing activity here would mean back had left the app instead of closing the
        // search.
        assertFalse(library.isFinishing());
        assertTrue(library.currentFragment instanceof HighlightsFragment);
    }

    @Test
    public void refineByTitleAndSortChangeTheResults() throws Exception {
        openSearch();
        submit("trail");
        // best match: both match as well, in the stand-in's order
        TestServer.waitFor(() -> texts().contains("Stories (2)") && before("Old woods, new trails", "Packing light for long trails"));

        // newest first: the May issue's story before the March one
        refine().findViewById(R.id.sortNewestFirst).performClick();
        // The sort choice takes effect only when the dialog's positive button is pressed.
        apply();
        TestServer.waitFor(() -> texts().contains("Stories (2)") && before("Packing light for long trails", "Old woods, new trails"));

        // one title ticked: only its story
        findText(refine(), "Field & Forest (1)").performClick();
        apply();
        TestServer.waitFor(() -> texts().contains("Stories (1)") && texts().contains("Old woods, new trails")
                && !texts().contains("Packing light for long trails"));
    }

    @Test
    public void queryParamsForEachSortAndFilter() throws Exception {
        // The method is private and static, hence setAccessible and the null receiver; its
        // parameters are the query, start offset, sort order and title filter clause.
        final Method build = ArticleSearchViewModel.class.getDeclaredMethod("buildQueryParams",
                String.class, int.class, SortOrder.class, String.class);
        build.setAccessible(true);
        // Worked example: the apostrophe, both quotes and the hyphen each become one space, so
        // "moon's \"dark\"-side" becomes "moon s  dark  side" with the doubled spaces kept.
        final Map<String, String> best = (Map<String, String>) build.invoke(null, "moon's \"dark\"-side", 30,
                SortOrder.bestMatch, "+title_key_code:(ORBIT)");
        assertEquals("moon s  dark  side", best.get("q"));
        assertEquals("30", best.get("start"));
        // Best match sends an empty sort value rather than leaving the key out, and the given
        // title filter is appended after the device class term in fq.
        assertEquals("", best.get("sort"));
        assertEquals("+device_classes:" + NimEnv.getDeviceClassName() + " +title_key_code:(ORBIT)", best.get("fq"));
        final Map<String, String> newest = (Map<String, String>) build.invoke(null, "moon", 0,
                SortOrder.newestFirst, null);
        assertEquals("cover_sort_date desc", newest.get("sort"));
        // With newest first and a null filter, no fq key is sent at all, not even the device class
        // term.
        assertFalse(newest.containsKey("fq"));

        final Method join = ArticleSearchViewModel.class.getDeclaredMethod("joinTitles", List.class);
        join.setAccessible(true);
        // Key codes are joined with OR in list order, so LEDGER comes first; the names and counts
        // take no part in the clause.
        assertEquals("+title_key_code:(LEDGER OR ORBIT)", join.invoke(null, Arrays.asList(
                new SearchTitle("The Weekly Ledger", "LEDGER", 3), new SearchTitle("Orbit Science", "ORBIT", 2))));
        // An empty list gives an empty string, not an empty clause.
        assertEquals("", join.invoke(null, Collections.emptyList()));
    }

    /**
     * Types the query into the story search's field (focused, as by a tap) and submits it.
     */
    private void submit(String query) {
        // This is the story search's own SearchView, not the library search item that stays hidden
        // while the search fragment shows.
        final SearchView field = (SearchView) library.toolbar.getMenu().findItem(R.id.search).getActionView();
        // In touch mode focus is not granted automatically, so this asserts that the field accepts
        // focus as it would on a tap.
        assertTrue(field.requestFocus());
        // Passing true submits the query, as the keyboard's search key would.
        field.setQuery(query, true);
        idle();
    }

    /**
     * Opens the refine dialog through the search's menu item and returns its content.
     */
    private View refine() {
        // Checking visibility first gives a clear failure instead of a click on a hidden item that
        // does nothing.
        assertTrue(library.toolbar.getMenu().findItem(R.id.sort).isVisible());
        shadowOf(library).clickMenuItem(R.id.sort);
        idle();
        // The dialog window's decor view is the root that findText and findViewById search from.
        return dialog().getWindow().getDecorView();
    }

    private void apply() {
        // dialog() is looked up anew each time, so this presses the button of the dialog that
        // refine just opened.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AlertDialog dialog() {
        // The refine dialog is a child fragment of the current fragment, under this tag; if it
        // isn't showing, the lookup gives null and getDialog throws NullPointerException.
        return (AlertDialog) ((DialogFragment) library.currentFragment.getChildFragmentManager()
                .findFragmentByTag("searchRefineDialog")).getDialog();
    }

    /**
     * Up to 100 polls 50 ms apart, about 5 s, draining the looper each round; returns null if
     * nothing started, so the caller's getComponent then throws.
     */
    private Intent nextStarted() throws InterruptedException {
        // Robolectric's getNextStartedActivity removes the intent it returns, so successive calls
        // see the starts in order.
        Intent started = shadowOf(library).getNextStartedActivity();
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            idle();
            started = shadowOf(library).getNextStartedActivity();
        }
        return started;
    }

    private List<String> texts() {
        return TestServer.visibleTexts(library);
    }

    private boolean before(String first, String second) {
        final List<String> texts = texts();
        // If second is missing, indexOf gives -1 and the result is false; with texts [A, B],
        // before(A, B) compares 0 < 1 and is true.
        return texts.contains(first) && texts.indexOf(first) < texts.indexOf(second);
    }

    private static void idle() {
        // Runs only the main-looper tasks that are already due; background threads are not waited
        // on, which is why results are polled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given string,
     * or null if there is none.
     */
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
}
