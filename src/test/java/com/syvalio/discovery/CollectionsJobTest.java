/*
 * Robolectric tests drive the collections features end to end against a test server started before
 * each test and stopped after it. They cover the Highlights channel and its section headers,
 * creating, renaming and deleting a user's collection, adding and removing items with undo,
 * version conflicts, token renewal and which item classes the API yields. Most tests sign in, act
 * on real activities, menus and dialogs, then read the server's copy of the user's collections
 * through myCollections, using the token the app stored. Asynchronous work is settled by waitFor,
 * and views are found by their exact visible text through findText.
 */
package com.syvalio.discovery;

import static com.syvalio.discovery.StartTest.idle;
import static com.syvalio.discovery.StartTest.runStartedServices;
import static com.syvalio.discovery.StartTest.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.database.DatabaseUtils;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvalio.discovery.activity.collections.CollectionOfArticlesActivity;
import com.syvalio.discovery.activity.collections.CollectionOfCollectionsActivity;
import com.syvalio.discovery.activity.library.MyLibraryFragment;
import com.syvalio.discovery.activity.reader.addToCollection.AddToCollectionActivity;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.CollectionApiManager;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.event.ContainerDownloadErrorEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.CollectionChannel;
import com.syvalio.discovery.model.CollectionPage;
import com.syvalio.discovery.model.CollectionProxy;
import com.syvalio.discovery.view.library.CollectionCell;

import com.syvalio.discovery.activity.highlights.HighlightsFragment;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import java.util.function.BooleanSupplier;

/**
 * Highlights shows the home-screen channel; signed-in users keep their own collections.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionsJobTest {

    /**
     * The Robolectric application; it supplies string resources, the context for intents and the
     * stored collections token.
     */
    private final NimApplication app = (NimApplication) RuntimeEnvironment.getApplication();

    /**
     * Base URL returned by the server start; myCollections puts its request path straight after
     * it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server run, and its base URL is kept for myCollections.
        base = TestServer.start();
    }

    @After
    public void tearDown() {
        // JUnit runs @After methods after a failed test too, so the server never outlives a test.
        TestServer.stop();
    }

    @Test
    public void highlightsShowsTheHomeScreenChannel() throws Exception {
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // exists before an item is selected.
        final Library library = Robolectric.buildActivity(Library.class).setup().get();
        ((BottomNavigationView) library.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.menu_highlights);
        // A section title on screen means the channel has loaded; the fragment and text checks
        // only make sense after that.
        waitFor(() -> visibleTexts(library.getWindow().getDecorView()).contains("Editors' Picks"));
        assertTrue(library.currentFragment instanceof HighlightsFragment);
        final List<String> texts = visibleTexts(library.getWindow().getDecorView());
        // The list of texts is the failure message, so a miss shows what was actually on screen.
        assertTrue(texts.toString(), texts.contains("Start Here") && texts.contains("Housing costs keep climbing"));

        // A section's top bar opens the collection
        View header = findText(library.getWindow().getDecorView(), "Editors' Picks");
        // The title text itself has no listener; the walk climbs parents to the first view that
        // has one, the section's top bar.
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        header.performClick();
        // The click starts the collection screen directly, so the plain started-activity queue
        // holds it, with the id in its extras.
        final Intent opened = shadowOf(library).getNextStartedActivity();
        assertEquals(CollectionOfArticlesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("curated-picks", opened.getStringExtra("collectionId"));
    }

    @Test
    public void aCollectionOfCollectionsOpensFromHighlights() throws Exception {
        // The launcher's result is cast to Library, so this test depends on the launcher landing
        // there.
        final Library library = (Library) StartTest.startLauncher();
        ((BottomNavigationView) library.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.menu_highlights);
        waitFor(() -> findText(library.getWindow().getDecorView(), "Start Here") != null);

        // Start Here holds collections: its top bar opens them as a grid with their story counts
        View header = findText(library.getWindow().getDecorView(), "Start Here");
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        header.performClick();
        // This header opens its screen for a result, so the for-result queue is read instead of
        // the plain one.
        final Intent opened = shadowOf(library).getNextStartedActivityForResult().intent;
        final ActivityController<CollectionOfCollectionsActivity> controller =
                Robolectric.buildActivity(CollectionOfCollectionsActivity.class, opened).setup();
        final CollectionOfCollectionsActivity collections = controller.get();
        assertEquals("Start Here", String.valueOf(collections.getTitle()));
        waitFor(() -> visibleTexts(collections.getWindow().getDecorView()).contains("Out and About"));
        // Each child collection in the grid shows a story count as text; both count texts must be
        // present.
        assertTrue(visibleTexts(collections.getWindow().getDecorView()).containsAll(
                Arrays.asList("Editors' Picks", "3 stories", "2 stories")));

        // After the device turns, rename still offers the collection's name
        controller.recreate();
        // recreate() destroys and rebuilds the activity as a rotation would, and controller.get()
        // now returns the new instance; clickMenuItem is true only if the item was handled.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_rename));
        // Lets the dialog show before the latest dialog is fetched.
        idle();
        final AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename field is prefilled with the title, which must survive the recreation.
        assertEquals("Start Here", ((EditText) rename.findViewById(R.id.title_input)).getText().toString());
    }

    @Test
    public void createRenameAndDeleteACollection() throws Exception {
        // Collections of one's own need a signed-in user; the plan passed here is a premium one.
        TestServer.signIn("keeper@example.com", "UNLIMITED_PREMIUM");
        final ActivityController<Library> controller = Robolectric.buildActivity(Library.class).setup();
        final Library library = controller.get();
        ((BottomNavigationView) library.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.menu_library);
        idle();
        ((MyLibraryFragment) library.currentFragment).selectTab(1);
        // selectTab(1) picks the library's second tab, where the floating button and the new card
        // are used below.
        idle();

        // Create: the floating button opens CreateCollectionDialogFragment, which posts the name
        library.floatingActionButton.performClick();
        idle();
        // The latest dialog is the create dialog the floating button just opened.
        final AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.edit)).setText("Trips");
        // The positive button submits the name; the card shows up only after the server answers,
        // hence waitFor.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> findText(library.getWindow().getDecorView(), "Trips") != null);
        // Checks the server's raw JSON, not just the screen.
        assertTrue(myCollections().contains("\"name\":\"Trips\""));

        // Open it from My Collections and rename it through EditTitleDialog (PUT with If-Match)
        View card = findText(library.getWindow().getDecorView(), "Trips");
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        // The card opens its screen for a result; this intent is reused below to hand the result
        // back to Library.
        final Intent open = shadowOf(library).getNextStartedActivityForResult().intent;
        final ActivityController<CollectionOfArticlesActivity> collection =
                Robolectric.buildActivity(CollectionOfArticlesActivity.class, open).setup();
        idle();
        // clickMenuItem is true only when the screen handled the rename item.
        assertTrue(shadowOf(collection.get()).clickMenuItem(R.id.action_rename));
        idle();
        final AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.title_input)).setText("Summer trips");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename reaches the server asynchronously, so the server list is polled until the new
        // name appears.
        waitFor(() -> myCollections().contains("\"name\":\"Summer trips\""));

        // Delete: the collection screen hands the id back, Library deletes it with undo, and
        // leaving the screen commits the delete
        assertTrue(shadowOf(collection.get()).clickMenuItem(R.id.action_edit));
        // The edit action sets this result code and an intent carrying the collection id.
        assertEquals(2190, shadowOf(collection.get()).getResultCode());
        final Intent deleted = shadowOf(collection.get()).getResultIntent();
        // Library gets the result by hand, paired with its original request intent, as the
        // framework would do when the screen returns.
        shadowOf(library).receiveResult(open, 2190, deleted);
        idle();
        // Pressing undo on the snackbar cancels the pending delete.
        findText(library.getWindow().getDecorView(), app.getString(R.string.undo)).performClick();
        idle();
        // After undo exactly one local row for that id is not marked as being deleted.
        assertEquals(1, DatabaseUtils.longForQuery(CollectionDao.getInstance().database.getReadableDatabase(),
                "SELECT count(*) FROM collection WHERE deletingCollection = 0 AND colId = ?",
                new String[] {deleted.getStringExtra("collectionId")}));
        // The same result a second time starts a new delete, which is left to run.
        shadowOf(library).receiveResult(open, 2190, deleted);
        idle();
        // The snackbar shows the deleted message while the delete is still pending.
        assertTrue(findText(library.getWindow().getDecorView(), app.getString(R.string.collection_deleted)) != null);
        // Taking Library down commits the pending delete, after which the server's list is the
        // empty JSON array.
        controller.pause().stop().destroy();
        waitFor(() -> myCollections().equals("[]"));
    }

    @Test
    public void addAnArticleToACollectionAndRemoveItWithUndo() throws Exception {
        // Leaves a signed-in user whose Reading collection holds the story, with that collection's
        // screen open.
        final ActivityController<CollectionOfArticlesActivity> collection = readingWithTheArticle("saver@example.com");

        // In the collection the item's menu removes it; undo keeps it, a second removal sends it
        menuItem(cell(collection.get(), "Housing costs keep climbing"), R.id.menu_item_remove);
        idle();
        // Undo on the collection screen's snackbar keeps the item.
        findText(collection.get().getWindow().getDecorView(), app.getString(R.string.undo)).performClick();
        idle();
        // The undone removal never reached the server.
        assertTrue(myCollections().contains("Housing costs keep climbing"));
        // Waits for the cell to be back before its menu is used again.
        waitFor(() -> findText(collection.get().getWindow().getDecorView(), "Housing costs keep climbing") != null);
        menuItem(cell(collection.get(), "Housing costs keep climbing"), R.id.menu_item_remove);
        idle();
        // Pausing the screen sends the pending removal without waiting for the snackbar to time
        // out.
        collection.pause();
        waitFor(() -> !myCollections().contains("Housing costs keep climbing"));
    }

    @Test
    public void aRemovalStillOnItsWayWhenTheScreenPausesIsSentAgain() throws Exception {
        final ActivityController<CollectionOfArticlesActivity> collection = readingWithTheArticle("slow@example.com");
        // The removal waits on the snackbar and is not yet sent.
        menuItem(cell(collection.get(), "Housing costs keep climbing"), R.id.menu_item_remove);

        // The snackbar times out and sends the removal over a slow network; the screen pauses first
        final CountDownLatch network = new CountDownLatch(1);
        // Every Rx task is wrapped: off the main thread it blocks on the latch, so the removal's
        // network call stalls while the main looper keeps running.
        RxJavaPlugins.setScheduleHandler(run -> () -> {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    network.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            run.run();
        });
        try {
            // Four seconds of main-looper time let the snackbar time out and start the removal,
            // which then blocks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // Unhooked before the pause so the removal sent on pause is not held by the latch.
            RxJavaPlugins.setScheduleHandler(null);
            // The pause comes while the first removal is still held, so the screen must send it
            // again.
            collection.pause();
        } finally {
            // Released whatever happens, so no held thread outlives the test; clearing the handler
            // again covers an exception thrown before the first reset.
            network.countDown();
            RxJavaPlugins.setScheduleHandler(null);
        }
        // Once the held call is released the item must be gone from the server.
        waitFor(() -> !myCollections().contains("Housing costs keep climbing"));
    }

    @Test
    public void libraryEventsBeforeTheItemsArriveLeaveTheCollectionOpen() {
        // An id with no stored items, so the screen has nothing loaded when the events arrive.
        final Intent open = new Intent(app, CollectionOfArticlesActivity.class).putExtra("collectionId", "not-stored")
                .putExtra("collectionName", "Empty");
        final CollectionOfArticlesActivity collection =
                Robolectric.buildActivity(CollectionOfArticlesActivity.class, open).setup().get();

        // A library change and a download error reach the screen before any items have; neither
        // may close it.
        Events.post(new NotifyLibraryOfChangeEvent());
        Events.post(new ContainerDownloadErrorEvent(app, "1013", new Exception("offline")));
        assertFalse(collection.isFinishing());
    }

    @Test
    public void aRenameAgainstAStaleVersionRefetchesAndRetries() throws Exception {
        TestServer.signIn("conflict@example.com", "UNLIMITED_PREMIUM");
        // blockingFirst waits for the first emission and rethrows an error, so a failed create
        // fails the test here.
        final Collection created = CollectionApiManager.createCollection("First").blockingFirst();
        // Renaming with the created version moves the server one version ahead.
        CollectionApiManager.getInstance().updateCollection(created.getId(), created.version, "Second").blockingFirst();

        // The server is now one version ahead: 409, then the fetched version is used
        final Collection renamed = CollectionApiManager.getInstance().updateCollection(created.getId(), created.version, "Third").blockingFirst();

        // The call used the stale version yet returns the new name, so the conflict was handled by
        // fetching and retrying.
        assertEquals("Third", renamed.getLocalizedName());
        assertTrue(myCollections().contains("\"name\":\"Third\""));
    }

    @Test
    public void aRejectedCollectionsTokenIsRenewedThroughEntitlementsOnce() throws Exception {
        TestServer.signIn("renew@example.com", "UNLIMITED_PREMIUM");
        // Keeps the token from sign-in, then overwrites it with a value the server rejects.
        final String token = Property.COLLECTIONS_AUTH_TOKEN.getDefaultString(app);
        Property.COLLECTIONS_AUTH_TOKEN.setString("expired");

        // The create must renew the token and retry instead of failing.
        final Collection created = CollectionApiManager.createCollection("Renewed").blockingFirst();

        assertEquals("Renewed", created.getLocalizedName());
        // The renewed token equals the one issued at sign-in.
        assertEquals(token, Property.COLLECTIONS_AUTH_TOKEN.getDefaultString(app));
    }

    @Test
    public void itemTypesPickTheItemClasses() {
        // Reads the home-screen channel straight from the API, with no screen involved.
        final List<Collection> channel = ApiProvider.getCollectionApi().getCollectionsByChannel(
                CollectionChannel.HOMESCREEN.getChannelType(), CollectionChannel.HOMESCREEN.getChannelId()).blockingFirst();

        final Collection picks = channel.get(0);
        assertEquals("Editors' Picks", picks.getLocalizedName());
        // Each item's class follows its type: the first and third items of the picks are an
        // article and a page, and the second collection starts with a proxy.
        assertEquals(CollectionArticle.class, picks.items.get(0).getClass());
        assertEquals(CollectionPage.class, picks.items.get(2).getClass());
        assertTrue(channel.get(1).items.get(0) instanceof CollectionProxy);
    }

    /**
     * Signs in, creates "Reading", adds a Highlights story to it from the card's overflow menu
     * (AddToCollectionActivity posts the item) and opens the collection on that story.
     */
    private ActivityController<CollectionOfArticlesActivity> readingWithTheArticle(String email) throws Exception {
        TestServer.signIn(email, "UNLIMITED_PREMIUM");
        // Created through the API so the add screen has a collection to offer.
        final Collection reading = CollectionApiManager.createCollection("Reading").blockingFirst();
        final Library library = Robolectric.buildActivity(Library.class).setup().get();
        ((BottomNavigationView) library.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.menu_highlights);
        waitFor(() -> findText(library.getWindow().getDecorView(), "Housing costs keep climbing") != null);
        // The card's overflow menu item starts AddToCollectionActivity, whose intent is replayed
        // below.
        menuItem(cell(library, "Housing costs keep climbing"), R.id.add_collection);
        final ActivityController<AddToCollectionActivity> add = Robolectric.buildActivity(AddToCollectionActivity.class,
                shadowOf(library).getNextStartedActivity()).setup();
        waitFor(() -> findText(add.get().getWindow().getDecorView(), "Reading") != null);
        // Tapping the collection's name posts the story into it.
        findText(add.get().getWindow().getDecorView(), "Reading").performClick();
        waitFor(() -> myCollections().contains("Housing costs keep climbing"));

        // The collection screen is opened with id, name and the user-collection flag as extras.
        final Intent open = new Intent(app, CollectionOfArticlesActivity.class).putExtra("collectionId", reading.getId())
                .putExtra("collectionName", "Reading").putExtra("isUserCollection", true);
        final ActivityController<CollectionOfArticlesActivity> collection =
                Robolectric.buildActivity(CollectionOfArticlesActivity.class, open).setup();
        waitFor(() -> findText(collection.get().getWindow().getDecorView(), "Housing costs keep climbing") != null);
        return collection;
    }

    private static CollectionCell cell(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        // Climbs from the matched text to the enclosing cell; the text must lie inside a
        // CollectionCell.
        while (!(view instanceof CollectionCell)) {
            view = (View) view.getParent();
        }
        return (CollectionCell) view;
    }

    /**
     * Opens the cell's overflow menu and picks the item.
     */
    private static void menuItem(CollectionCell cell, int itemId) {
        cell.findViewById(R.id.collection_item_menu).performClick();
        final ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The popup's listener is called directly with the item, as a tap on it would.
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(itemId));
    }

    /**
     * The signed-in user's collections as the stand-in holds them.
     */
    private String myCollections() {
        try {
            // Asks the server for the current user's collections with the token the app stored, so
            // it sees what the app's own requests produced.
            final HttpURLConnection connection = (HttpURLConnection) new URL(base + "collections/user/@me").openConnection();
            connection.setRequestProperty("Authentication", Property.COLLECTIONS_AUTH_TOKEN.getDefaultString(app));
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token.
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            // Any failure, including an error status that makes getInputStream throw, becomes an
            // assertion failure.
            throw new AssertionError(e);
        }
    }

    private static View findText(View view, String text) {
        // An invisible or gone view hides its whole subtree, so the search skips it.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first, children in order: the first TextView whose text equals the string exactly
        // wins; null when none does.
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

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each running started services, idling the main looper and sleeping
        // 50 ms, so about ten seconds plus the work done; it stops as soon as the condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            runStartedServices();
            idle();
            Thread.sleep(50);
        }
        // Checked once more so a timeout fails with the condition's final state.
        assertTrue(condition.getAsBoolean());
    }
}
