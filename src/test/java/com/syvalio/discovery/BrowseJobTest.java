/*
 * Checks the library sync and everything it feeds: the Browse tab of Library, the favourite button
 * with its undo and confirmation dialog, title search, the content provider's title URIs, and
 * which titles the issue loader shows for each purchase type. Each test starts the local server.
 * It then either drives Library under Robolectric and waits for expected texts, or runs webservice
 * requests directly and reads the results back through the content resolver. The server's
 * catalogue supplies titles 101 to 104 and categories 1 to 3, the ids the assertions expect.
 * Helpers at the end find views by text, read one long column from a cursor and build id lists to
 * compare.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.syvalio.discovery.TestServer.visibleTexts;
import static com.syvalio.discovery.TestServer.signIn;
import static com.syvalio.discovery.TestServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.activity.authentication.AuthenticationActivity;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.library.MyLibraryFragment;
import com.syvalio.discovery.activity.titleSearch.LibraryListSearchFragment;

import com.syvalio.discovery.api.request.CategoriesWebserviceRequest;
import com.syvalio.discovery.api.request.FetchFavoritesWebserviceRequest;
import com.syvalio.discovery.api.request.NewsstandWebserviceRequest;
import com.syvalio.discovery.api.request.TitlePlansWebserviceRequest;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.utils.LoaderFactory;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.IssueSortType;
import com.syvalio.discovery.view.library.LibraryItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * The library sync fills the catalogue that Browse, favourites and title search show.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobTest {

    private final NimApplication app = (NimApplication) RuntimeEnvironment.getApplication();

    private String base;

    @Before
    public void setUp() throws Exception {
        // A server per test; tearDown stops it, and one test stops it early to cause a network
        // error.
        base = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void syncFillsBrowseAndATitleOpensItsIssues() throws Exception {
        // Returns only once the synced catalogue shows "Orbit Science" on Browse.
        final Library library = startBrowse();

        final View orbit = item(library, "Orbit Science");
        // The card shows its cover, its label and its favourite button
        for (int id : new int[] { R.id.library_item_thumbnail, R.id.library_item_text, R.id.action_menu }) {
            // A non-zero width and height prove that layout gave each part room, not just that the
            // view exists.
            assertTrue(orbit.findViewById(id).getWidth() > 0 && orbit.findViewById(id).getHeight() > 0);
        }
        orbit.performClick();
        final Intent issues = nextStarted(library, IssuesActivity.class);
        // Orbit Science is title 102, so its card opens IssuesActivity with that id.
        assertEquals(102L, issues.getLongExtra("titleId", 0));

        // Signed out, favouriting a title sends the user to the upsell instead
        orbit.findViewById(R.id.action_menu).performClick();
        // nextStarted discards intents as it reads them, so the IssuesActivity intent above is
        // already gone.
        assertTrue(nextStarted(library, SubscribeUpsell.class) != null);
        // An empty list: nothing was favourited while signed out.
        assertEquals(ids(), column(IssueContract.favoriteTitlesUri, "_id", "_id"));
    }

    @Test
    public void favouriteATitleWithUndo() throws Exception {
        // Signs in with the UNLIMITED_BASIC purchase type so that favouriting is allowed.
        signIn("fav.reader@example.com", "UNLIMITED_BASIC");
        final Library library = startBrowse();

        item(library, "Orbit Science").findViewById(R.id.action_menu).performClick();
        // Idling lets the book_favorited message appear before it is looked for.
        idle();
        assertTrue(visibleTexts(library).contains(app.getString(R.string.book_favorited)));
        // The pending favourite is posted to user/favorites and settled
        waitFor(() -> "FAVORITE".equals(favoriteState(102)));
        assertEquals(ids(102), column(IssueContract.favoriteTitlesUri, "_id", "_id"));
        // My Library opens on its Favorites tab, which lists the favourite only
        ((BottomNavigationView) library.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.menu_library);
        waitFor(() -> visibleTexts(library).containsAll(Arrays.asList(app.getString(R.string.library_favorites), "Orbit Science"))
                && !visibleTexts(library).contains("Field & Forest"));
        assertTrue(library.currentFragment instanceof MyLibraryFragment);

        // Undo on the message, which is still shown on the window, reverts the favourite; the
        // state returns to NOT_FAVORITE and the favourites URI lists nothing.
        findText(library.getWindow().getDecorView(), app.getString(R.string.undo)).performClick();
        waitFor(() -> "NOT_FAVORITE".equals(favoriteState(102)));
        assertEquals(ids(), column(IssueContract.favoriteTitlesUri, "_id", "_id"));
    }

    @Test
    public void removeAFavouriteThroughTheDialog() throws Exception {
        signIn("remove.reader@example.com", "UNLIMITED_BASIC");
        final Library library = startBrowse();
        item(library, "Orbit Science").findViewById(R.id.action_menu).performClick();
        waitFor(() -> "FAVORITE".equals(favoriteState(102)));

        // The first unfavourite asks first
        waitFor(() -> "favorited".equals(item(library, "Orbit Science").findViewById(R.id.action_menu).getContentDescription()));
        item(library, "Orbit Science").findViewById(R.id.action_menu).performClick();
        idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog sends the unfavourite.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "NOT_FAVORITE".equals(favoriteState(102)));
        // Confirming also records that the unfavouriting dialog has been shown.
        assertTrue(Property.UNFAVORITING_DIALOG_SHOWN.getBoolean(app, false));
    }

    @Test
    public void findATitle() throws Exception {
        final Library library = startBrowse();
        // Opening the search view swaps the current fragment for the search list.
        searchView(library).setIconified(false);
        // The search list loads every title
        waitFor(() -> library.currentFragment instanceof LibraryListSearchFragment
                && ((LibraryListSearchFragment) library.currentFragment).getAdapter() != null
                && ((LibraryListSearchFragment) library.currentFragment).getAdapter().getItemCount() == 4);
        final SearchView search = searchView(library);

        search.setQuery("orbit", false);
        idle();
        List<String> texts = visibleTexts(library);
        assertTrue(texts.toString(), texts.contains("Orbit Science") && !texts.contains("The Weekly Ledger"));

        search.setQuery("no such title", false);
        idle();
        texts = visibleTexts(library);
        assertTrue(texts.toString(), !texts.contains("Orbit Science") && !texts.contains("Table & Trail"));
        // With no match the adapter still reports one item, yet no title text is visible.
        assertEquals(1, ((LibraryListSearchFragment) library.currentFragment).getAdapter().getItemCount());
    }

    @Test
    public void newsstandDeletesTitlesNoLongerListed() {
        final ContentValues gone = new ContentValues();
        gone.put("_id", 999L);
        gone.put("title_name", "Gone Monthly");
        gone.put("updated", 1L);
        // Written straight to the database with id 999, which the server's newsstand list does not
        // contain.
        EntitlementDatabase.getInstance().database.insert("title", null, gone);

        new NewsstandWebserviceRequest().run();

        // After the sync only the listed ids remain, so title 999 has been deleted.
        assertEquals(ids(101, 102, 103, 104), column(IssueContract.titlesUri, "_id", "_id"));
    }

    @Test
    public void categoryUpdateRollsBackAsAWhole() {
        final SQLiteDatabase db = EntitlementDatabase.getInstance().database;
        final ContentValues old = new ContentValues();
        old.put("_id", 77L);
        old.put(IssueContract.Category.categoryName, "Old");
        old.put(IssueContract.Category.rank, 1);
        db.insert("category", null, old);
        // Links category 77 to title 101, so the category request also has join rows to delete.
        db.execSQL("INSERT INTO category_title (category_id, title_id) VALUES (77, 101)");
        // The delete of the join rows fails after the category rows are already deleted.
        db.execSQL("CREATE TEMP TRIGGER fail_join BEFORE DELETE ON category_title BEGIN SELECT RAISE(ABORT, 'fail'); END");
        try {
            new CategoriesWebserviceRequest().run();
            // Reached only if the request did not throw.
            fail();
        } catch (RuntimeException expected) {
        }
        // Category 77 is still there, so the category deletes that ran before the failing join
        // delete were undone along with it.
        assertEquals(ids(77), column(IssueContract.categoriesUri, "_id", "_id"));

        // Without the trigger, the same request replaces the table with the server's categories
        // and 77 is gone.
        db.execSQL("DROP TRIGGER fail_join");
        new CategoriesWebserviceRequest().run();
        assertEquals(ids(1, 2, 3), column(IssueContract.categoriesUri, "_id", "_id"));
    }

    @Test
    public void providerMatchesTitleUris() {
        new NewsstandWebserviceRequest().run();
        new CategoriesWebserviceRequest().run();
        final ContentValues favorite = new ContentValues();
        favorite.put(IssueContract.Title.favorite, Title.FavoritedState.FAVORITE.toString());
        app.getContentResolver().update(IssueContract.titleUri(103), favorite, null, null);

        // "titles/favorites" is not read as a title id, and "titles/category/#" joins the category.
        assertEquals(ids(103), column(IssueContract.favoriteTitlesUri, "_id", "_id"));
        // Category 2 holds titles 102 and 103.
        assertEquals(ids(102, 103), column(IssueContract.titleCategoryUriForId(2), "_id", "_id"));
        // A single numeric segment selects one title.
        assertEquals(ids(104), column(IssueContract.titleUri(104), "_id", "_id"));
        try {
            // A path with two segments after titles matches no pattern, and the query throws.
            app.getContentResolver().query(Uri.withAppendedPath(IssueContract.titlesUri, "x/y"), null, null, null, null);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void aFailedFavouritesFetchKeepsTheFavourites() {
        new NewsstandWebserviceRequest().run();
        final ContentValues favorite = new ContentValues();
        favorite.put(IssueContract.Title.favorite, Title.FavoritedState.FAVORITE.toString());
        app.getContentResolver().update(IssueContract.titleUri(103), favorite, null, null);
        // The fetch meets a network error
        TestServer.stop();
        new FetchFavoritesWebserviceRequest(false).run();
        // The favourite set locally survives a fetch that failed.
        assertEquals(ids(103), column(IssueContract.favoriteTitlesUri, "_id", "_id"));
    }

    @Test
    public void signedInUsersWithoutPremiumDoNotSeePremiumTitles() {
        new NewsstandWebserviceRequest().run();
        // Plan data from this request is what the loader filters premium titles on.
        new TitlePlansWebserviceRequest().run();

        // Sorted by title name
        assertEquals(ids(103, 102, 104, 101), loadTitles(false));
        Property.PURCHASE_TYPE.putString(app, PurchaseType.UNLIMITED_BASIC.name());
        // A basic purchase hides title 101.
        assertEquals(ids(103, 102, 104), loadTitles(true));
        Property.PURCHASE_TYPE.putString(app, PurchaseType.UNLIMITED_PREMIUM.name());
        // A premium purchase shows all four again.
        assertEquals(ids(103, 102, 104, 101), loadTitles(true));
    }

    private static SearchView searchView(Library library) {
        // The search view is the action view of the toolbar's search menu item.
        return (SearchView) library.toolbar.getMenu().findItem(R.id.action_library_search).getActionView();
    }

    private Library startBrowse() throws Exception {
        // setup takes the activity through create, start and resume; selecting Browse then loads
        // the catalogue.
        final Library library = Robolectric.buildActivity(Library.class).setup().get();
        ((BottomNavigationView) library.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.menu_browse);
        waitFor(() -> visibleTexts(library).contains("Orbit Science"));
        return library;
    }
    /**
     * Reads the title's favorite column as text: no row gives null, while a null column becomes
     * the text "null" through String.valueOf.
     */
    private String favoriteState(long titleId) {
        final Cursor cursor = app.getContentResolver().query(IssueContract.titleUri(titleId),
                new String[] { IssueContract.Title.favorite }, null, null, null);
        try {
            return cursor.moveToFirst() ? String.valueOf(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads started activities in order and discards those of other classes until one matches. It
     * throws AssertionError if none does, and every intent it reads is used up.
     */
    private static Intent nextStarted(Activity activity, Class<?> wanted) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && wanted.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + wanted.getSimpleName());
    }

    /**
     * The list row (LibraryItemView) that shows the text.
     */
    private static View item(Activity activity, String text) {
        // The text must be visible inside a LibraryItemView; the loop climbs parents until it
        // reaches one.
        View view = findText(activity.getWindow().getDecorView(), text);
        while (!(view instanceof LibraryItemView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text. Invisible and gone
     * subtrees are skipped, and the first match in child order wins.
     */
    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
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
    /**
     * Runs every task pending on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Long> loadTitles(boolean loggedIn) {
        // loadInBackground runs the loader's query on the test thread, and the rows are read by
        // the issue titleId column.
        final Cursor cursor = LoaderFactory.createIssueLoader(app, IssueFilterType.NONE, -2L,
                IssueSortType.SORT_BY_TITLE, loggedIn).loadInBackground();
        return read(cursor, IssueContract.Issue.titleId);
    }

    /**
     * Every caller sorts by _id, so the ids come back in ascending order.
     */
    private List<Long> column(Uri uri, String sortOrder, String column) {
        final ContentResolver resolver = app.getContentResolver();
        return read(resolver.query(uri, new String[] { column }, null, null, sortOrder), column);
    }

    /**
     * Closes the cursor even when reading fails; getColumnIndexOrThrow fails if the column was not
     * returned.
     */
    private static List<Long> read(Cursor cursor, String column) {
        final List<Long> values = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getLong(cursor.getColumnIndexOrThrow(column)));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * Boxes the given ids in order; with no argument it gives the empty list that stands for no
     * rows.
     */
    private static List<Long> ids(long... ids) {
        final List<Long> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }
}
