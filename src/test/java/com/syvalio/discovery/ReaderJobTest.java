/*
 * Drives the reader under Robolectric against the local test server: opening a downloaded issue
 * through OpeningManager, paging by swipe and by the index popup, sharing a page, timing an audio
 * frame's images, the upsell path for unpaid users and the early close during a storage move. A
 * second group tests rules without the full reader: section-wheel selection, the V4 metablock
 * parser on the stub issue.json (edited per case with string replacements), asset selection and
 * the upsell decision. Before starting the server, setUp points NimApplication's static instance
 * at this test's application and clears the cached preferences editor and the entitlement database
 * singleton. Reader tests share one sequence: sign in, stage the issue with downloadedIssue, open
 * it with openReader, then wait until the pager holds its three pages.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.syvalio.discovery.TestServer.signIn;
import static com.syvalio.discovery.TestServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.syvalio.discovery.activity.CustomShareActivity;
import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.activity.authentication.AuthenticationActivity;
import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.activity.reader.PageViewPopulator;
import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.activity.reader.action.SetPageEvent;
import com.syvalio.discovery.activity.reader.view.SectionWheel;
import com.syvalio.discovery.activity.reader.view.SectionWheelAdapter;
import com.syvalio.discovery.activity.reader.open.IssueOpeningDefinition;
import com.syvalio.discovery.api.request.NewsstandWebserviceRequest;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.loader.v4.Asset;
import com.syvalio.discovery.content.loader.v4.AssetSelector;
import com.syvalio.discovery.content.loader.v4.V4MetablockParser;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.manager.V4ResourceMapper;
import com.syvalio.discovery.content.model.Audio;
import com.syvalio.discovery.content.model.AudioFrame;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.dialog.UpsellDialog;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * Opening an issue and reading it, plus the rules the reader rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobTest {

    /**
     * A path relative to the working directory; the parser rule tests start from this file and
     * change it by plain string replacement.
     */
    private static final String ISSUE_JSON = "stubs/server/data/content/1011/issue.json";

    private final NimApplication app = (NimApplication) RuntimeEnvironment.getApplication();

    private String base;

    @Before
    public void setUp() throws Exception {
        // The static instance is pointed at this test's application, and the editor and database
        // singletons are cleared so that they are not reused from an earlier test.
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
    public void openAnEntitledIssueAtItsFirstPage() throws Exception {
        signIn("reader@example.com", "UNLIMITED_PREMIUM");
        final NIMReader reader = openReader(downloadedIssue(101, "1013"));
        // Three pages match the three page images that downloadedIssue copies into storage.
        waitFor(() -> reader.pageController.hasModelAndPolicy() && pager(reader) != null && pager(reader).getAdapter().getCount() == 3);
        assertEquals(0, pager(reader).getCurrentItem());
        // The reader opens at page 0 in both the pager and the page controller.
        assertEquals(0, reader.pageController.getPageNumber());
    }

    @Test
    public void swipeToTheNextPage() throws Exception {
        signIn("reader@example.com", "UNLIMITED_PREMIUM");
        final NIMReader reader = openReader(downloadedIssue(101, "1013"));
        waitFor(() -> reader.pageController.hasModelAndPolicy() && pager(reader) != null && pager(reader).getAdapter().getCount() == 3);

        // A smooth scroll, which moves only as the animation is stepped below.
        pager(reader).setCurrentItem(1, true);
        // The settle animation runs as the pager is drawn
        for (int i = 0; i < 10; i++) {
            // Ten steps of 100 ms give the animation one second, and computeScroll is called each
            // step as drawing would call it.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            pager(reader).computeScroll();
        }
        // The page controller must follow the pager to page 1, not only the pager itself.
        waitFor(() -> reader.pageController.getPageNumber() == 1);
        assertEquals(1, pager(reader).getCurrentItem());
    }

    @Test
    public void jumpThroughTheIndex() throws Exception {
        signIn("reader@example.com", "UNLIMITED_PREMIUM");
        final NIMReader reader = openReader(downloadedIssue(101, "1013"));
        waitFor(() -> reader.pageController.hasModelAndPolicy() && pager(reader) != null && pager(reader).getAdapter().getCount() == 3);

        shadowOf(reader).clickMenuItem(R.id.menu_index);
        // The popup is private to the reader and is read by reflection to check that the menu item
        // showed it.
        final PopupWindow popup = ReflectionHelpers.getField(reader, "indexPopup");
        assertTrue(popup.isShowing());
        // The list is the first child of the contents group inside the popup.
        final ListView list = (ListView) ((ViewGroup) popup.getContentView().findViewById(R.id.lv_reader_contents)).getChildAt(0);
        // The second article of the section starts on the second page
        list.performItemClick(null, 1, 1);
        waitFor(() -> reader.pageController.getPageNumber() == 1);
        assertEquals(1, pager(reader).getCurrentItem());
    }

    @Test
    public void shareAPage() throws Exception {
        signIn("reader@example.com", "UNLIMITED_PREMIUM");
        final NIMReader reader = openReader(downloadedIssue(101, "1013"));
        waitFor(() -> reader.pageController.hasModelAndPolicy() && pager(reader) != null && pager(reader).getAdapter().getCount() == 3);

        shadowOf(reader).clickMenuItem(R.id.action_share);
        // The share screen is launched with an intent, which is taken from the reader's started
        // activities.
        final Intent share = shadowOf(reader).getNextStartedActivity();
        assertEquals(CustomShareActivity.class.getName(), share.getComponent().getClassName());
        // The image extra must name a file that exists on disk.
        assertTrue(new File(share.getStringExtra("image")).isFile());
        final CustomShareActivity activity = Robolectric.buildActivity(CustomShareActivity.class, share).setup().get();
        // The share screen fills its grid when it is set up.
        assertTrue(((ViewGroup) activity.findViewById(R.id.share_grid)).getChildCount() > 0);
    }

    @Test
    public void aStreamedTrackTimesItsImageSequenceOnceItIsPrepared() throws Exception {
        signIn("reader@example.com", "UNLIMITED_PREMIUM");
        final NIMReader reader = openReader(downloadedIssue(101, "1013"));
        waitFor(() -> reader.pageController.hasModelAndPolicy() && pager(reader) != null);
        // A 3000 ms track that takes 500 ms to prepare, on a player that fails as a device does
        // when it is asked for its duration too early
        final String track = base + "content/1013/track.mp3";
        // Registers a 3000 ms duration with a 500 ms preparation delay for this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(3000, 500));
        final MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the created player for the checks below and makes calls in the wrong state behave
        // as on a device.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player[0] = created;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        final AudioFrame frame = new AudioFrame(UUID.randomUUID(), PageType.AUDIO_DISPLAYABLE_ITEM);
        frame.setBounds(new Rect(0, 0, 100, 100));
        frame.audio = new Audio();
        frame.audio.source = track;
        // Six pause frames share one image path, which is enough to check their timing.
        for (int i = 0; i < 6; i++) {
            frame.pauseFrames.addFrame(i, "pages/p1.png");
        }
        final PageAssembler.PageAssemblerBundle bundle = new PageAssembler.PageAssemblerBundle();
        // Stands for page 0 in portrait, with its content available.
        bundle.contentHandle = new ContentHandle(PageIndex.of(0, PageStack.Orientation.PORTRAIT), ContentHandle.State.AVAILABLE);
        bundle.container = new FrameLayout(reader);
        bundle.viewPopulator = new PageViewPopulator(null, bundle.contentHandle, reader.pageController);
        bundle.zoom = 1f;
        new StandardPageAssembler(reader, reader.pageController).assembleAudioFrame(bundle, frame);

        // Preparation is asynchronous: right after assembly the player is still preparing.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player[0]).getState());
        // 600 ms passes the 500 ms preparation delay, so the prepared callback runs and the
        // duration can be read; 3000 ms split over 6 frames gives 500 ms each.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // Six frames share the track: 500 ms each
        assertEquals(500, (int) ReflectionHelpers.getField(bundle.container.getChildAt(1), "flipInterval"));
    }

    @Test
    public void anUnpaidUserGetsTheUpsellAndNoReader() throws Exception {
        // No sign-in here, so the account has no purchase when the issue is opened.
        new NewsstandWebserviceRequest().run();
        final Library library = Robolectric.buildActivity(Library.class).setup().get();
        // Drops what the launcher started on its own, so the next started activity comes from the
        // open call.
        drainStarted(library);
        OpeningManager.open(library, IssueOpeningDefinition.forIssueWithIntent(issue(101, "1013"), OpenFrom.fromAllTitles(), library.getIntent()));
        waitFor(() -> shadowOf(library).peekNextStartedActivity() != null);
        assertEquals(SubscribeUpsell.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        // Only the upsell screen was started; no reader follows it.
        assertNull(shadowOf(library).getNextStartedActivity());
    }

    @Test
    public void aReaderStartedDuringAStorageMoveClosesCleanly() {
        // Marks a storage move as under way before the reader is created.
        Property.TRANSFERRING_STORAGE.setBoolean(true);
        // Only onCreate runs, which is where the reader must notice the move.
        final ActivityController<NIMReader> reader = Robolectric.buildActivity(NIMReader.class).create();
        assertTrue(reader.get().isFinishing());
        // Destroyed so that the finishing activity completes its lifecycle.
        reader.destroy();
    }

    // --- rules ------------------------------------------------------------------------------------

    @Test
    public void theSectionWheelFollowsThePageIntoTheSecondSection() throws Exception {
        // Splits the single section into two: the first keeps the first article, and a new section
        // "Cities" at index 1 takes the second.
        final MagazineModel model = parse(issueJson().replace(
                "\"articles\":[\"60edfcd5-4be5-5537-bd14-5dfcef585bdd\",\"d86e1c9b-8cc1-57e5-a201-c3e6b5392246\"]}]",
                "\"articles\":[\"60edfcd5-4be5-5537-bd14-5dfcef585bdd\"]},{\"id\":\"c3c1e1a0-5b5e-5f43-9f0e-0d6f3b2a1c11\","
                        + "\"name\":\"Cities\",\"index\":1,\"articles\":[\"d86e1c9b-8cc1-57e5-a201-c3e6b5392246\"]}]"));
        final SectionWheel wheel = new SectionWheel(app);
        wheel.setAdapter(new SectionWheelAdapter(model));
        // The second article starts on page 1, so moving to page 1 must select the second section.
        wheel.onSetPage(new SetPageEvent(PageIndex.of(1, PageStack.Orientation.PORTRAIT), 1));
        assertEquals(1, wheel.getSelectedItemPosition());
    }

    @Test
    public void parserBuildsTheIssueAndChecksBuildMetadataAndLowercaseUuids() throws Exception {
        final String json = issueJson();
        final MagazineModel model = parse(json);
        // The stub issue declares a NATIVE workflow, which leaves the model clean.
        assertFalse(model.dirty);
        assertEquals(PresentationClass.DFT, model.presentationClass);
        assertEquals(3, model.portraitPageCount);
        assertEquals("Budget talks stall again", model.articles.get(0).title);
        // The byline is the author, and the description is the subtitle
        assertEquals("Staff writer", model.articles.get(0).author);
        assertEquals("Lawmakers leave the capital without a spending deal.", model.articles.get(0).subtitle);
        // The second article starts on the second page stack
        assertEquals(PageIndex.of(1, PageStack.Orientation.PORTRAIT), model.articles.get(1).portraitIndex);

        // A REPLICA workflow (any case) marks the model dirty
        assertTrue(parse(json.replace("\"NATIVE\"", "\"replica\"")).dirty);

        // buildMetadata must be present
        try {
            // Renaming the key leaves the metadata missing, and the parser fails with a
            // NullPointerException; fail() catches a parse that returns instead.
            parse(json.replace("\"buildMetadata\"", "\"noBuildMetadata\""));
            fail();
        } catch (NullPointerException expected) {
        }

        // Page-layout UUIDs are looked up in lowercase: an uppercase key is not found
        try {
            // Only the page-layout key is uppercased; its references stay lowercase, so the lookup
            // comes back empty and ends in the same exception.
            parse(json.replace("\"77fea800-0f71-5938-b00e-1c91dd606595\":", "\"77FEA800-0F71-5938-B00E-1C91DD606595\":"));
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void parserChecksTheMinimumClientVersion() throws Exception {
        final String json = issueJson();
        // The app is 1.0; an equal minimum passes
        assertTrue(parser(json).verifyVersionSupport());
        // A minimum of 2.3 is above the app's 1.0, so the check fails.
        assertFalse(parser(json.replace("{\"ANDROID\":\"1.0\"}", "{\"ANDROID\":\"2.3\"}")).verifyVersionSupport());
        // No minimum given means 1.0
        assertTrue(parser(json.replace("{\"ANDROID\":\"1.0\"}", "{}")).verifyVersionSupport());
    }

    @Test
    public void assetSelectorRanksMediaTypeThenScale() throws Exception {
        // Parsed with the parser's own Gson setup so that the descriptors are read exactly as in
        // real content.
        final Asset asset = com.syvalio.discovery.content.loader.v4.V4ParserUtil.makeGsonInstance().fromJson(
                "{\"assetDescriptors\":["
                        + "{\"path\":\"a.jpg\",\"assetClass\":{\"scale\":100,\"mediaType\":\"image/jpeg\"}},"
                        + "{\"path\":\"b.png\",\"assetClass\":{\"scale\":50,\"mediaType\":\"image/png\"}},"
                        + "{\"path\":\"c.png\",\"assetClass\":{\"scale\":100,\"mediaType\":\"image/png\"}},"
                        + "{\"path\":\"d.html\",\"assetClass\":{\"scale\":100,\"mediaType\":\"text/html\"}},"
                        + "{\"path\":\"e.html\",\"assetClass\":{\"scale\":100,\"mediaType\":\"text/html;remote\"}}]}",
                Asset.class);
        final HashSet<String> images = new HashSet<>(Arrays.asList("image/png", "image/jpeg"));
        // png ranks before jpeg; among the pngs the one nearest the device's scale wins
        assertEquals("c.png", new AssetSelector(images, false).select(asset).path);
        final HashSet<String> all = new HashSet<>(Arrays.asList("image/png", "image/jpeg", "text/html", "text/html;remote"));
        // Once HTML is supported, plain HTML is chosen ahead of every image.
        assertEquals("d.html", new AssetSelector(all, false).select(asset).path);
        // The second argument set to true makes the selector choose the remote HTML variant
        // instead.
        assertEquals("e.html", new AssetSelector(all, true).select(asset).path);
        try {
            // No descriptor has a supported media type, so select throws instead of returning
            // null.
            new AssetSelector(Collections.singleton("application/pdf"), false).select(asset);
            fail();
        } catch (ContentException expected) {
        }
    }

    @Test
    public void upsellDecisionFollowsPurchaseTypeAndStatus() {
        final Activity activity = Robolectric.buildActivity(Library.class).setup().get();
        final long title = 101L;
        drainStarted(activity);

        // Limited access (no purchase, a-la-carte, cancelled) on a title that is not entitled: the subscribe screen
        for (String[] limited : new String[][] { { "NONE", "NONE" }, { "A_LA_CARTE", "NONE" }, { "CURRENT_SUBSCRIBER", "BASIC_CANCELLED" } }) {
            // Sets the plan and status, with title 101 not entitled.
            account(limited[0], limited[1], false);
            assertTrue(Arrays.toString(limited), UpsellDialog.showUpsell(activity, Title.SubscriptionType.UNLIMITED_BASIC, title, false, null));
            // Consumes the started activity, so each case is checked on its own.
            assertEquals(SubscribeUpsell.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // ... but none for an entitled title
        account("NONE", "NONE", true);
        assertFalse(UpsellDialog.showUpsell(activity, Title.SubscriptionType.UNLIMITED_BASIC, title, false, null));

        // Unlimited basic opens a basic title, but a premium title gets the premium upsell dialog
        account("UNLIMITED_BASIC", "ACTIVE", false);
        assertFalse(UpsellDialog.showUpsell(activity, Title.SubscriptionType.UNLIMITED_BASIC, title, false, null));
        // A premium title on a basic plan shows a dialog instead of starting an activity; the
        // looper is idled so that the fragment transaction commits.
        assertTrue(UpsellDialog.showUpsell(activity, Title.SubscriptionType.UNLIMITED_PREMIUM, title, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("TAG_DIALOG_UPSELL"));

        // Premium, premium-cancelled-but-entitled and entitled titles open; the dialog goes away
        account("UNLIMITED_PREMIUM", "ACTIVE", false);
        assertFalse(UpsellDialog.showUpsell(activity, Title.SubscriptionType.UNLIMITED_PREMIUM, title, false, null));
        // Idling commits the dialog's removal after a call that allows the title to open.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("TAG_DIALOG_UPSELL"));
        account("CURRENT_SUBSCRIBER", "PREMIUM_CANCELLED_ENTITLED", false);
        assertFalse(UpsellDialog.showUpsell(activity, Title.SubscriptionType.UNLIMITED_PREMIUM, title, false, null));
        account("UNLIMITED_BASIC", "ACTIVE", true);
        assertFalse(UpsellDialog.showUpsell(activity, Title.SubscriptionType.UNLIMITED_PREMIUM, title, false, null));
        // None of the calls after the loop started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // --- helpers ----------------------------------------------------------------------------------

    /**
     * Opens the issue through OpeningManager from the launcher, as a tap in the library does, and
     * starts the reader it launches.
     */
    private NIMReader openReader(Issue issue) throws Exception {
        // The library is built first, standing in for the launcher from which a tap opens the
        // issue.
        final Library library = Robolectric.buildActivity(Library.class).setup().get();
        drainStarted(library);
        OpeningManager.open(library, IssueOpeningDefinition.forIssueWithIntent(issue, OpenFrom.fromAllTitles(), library.getIntent()));
        // Opening is asynchronous, so the test polls until an activity has been started.
        waitFor(() -> shadowOf(library).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(NIMReader.class.getName(), intent.getComponent().getClassName());
        // The reader is built from the very intent the opening path produced, so its extras are
        // those a real tap would give.
        return Robolectric.buildActivity(NIMReader.class, intent).setup().get();
    }

    private static ViewPager pager(NIMReader reader) {
        // Returns null until the reader's layout holds the pager, which is why callers check for
        // null while waiting.
        return (ViewPager) reader.findViewById(R.id.pager);
    }

    private static void drainStarted(Activity activity) {
        // Each call pops one started intent; the loop stops when none is left.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the launcher started
        }
    }

    private Issue issue(long titleId, String issueId) {
        // Scans every issue of the title; a missing issue fails the test with its id, instead of
        // returning null.
        final Cursor cursor = app.getContentResolver().query(IssueContract.issuesForTitle(titleId),
                IssueContract.Issue.fullProjection, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final Issue issue = new Issue(cursor);
                if (issueId.equals(issue.getIssueId())) {
                    return issue;
                }
            }
        } finally {
            cursor.close();
        }
        throw new AssertionError("no issue " + issueId);
    }

    /**
     * The issue as the download leaves it: its JSON and pages in storage, its status
     * complete with a metablock.
     */
    private Issue downloadedIssue(long titleId, String issueId) throws Exception {
        new NewsstandWebserviceRequest().run();
        // Points the issue's download root at the test server's content folder for this issue.
        Issue.setDownloadRoot(issueId, base + "content/" + issueId + "/");
        // blockingSubscribe waits until the status is written, so the reader sees COMPLETE and a
        // metablock when it opens.
        ContentStatus.setState(issueId, PresentationClass.DFT, ContentStatus.State.COMPLETE).blockingSubscribe();
        new ContentStatus(issueId).setHasMetablock(true, PresentationClass.DFT).blockingSubscribe();
        final Issue issue = issue(titleId, issueId);
        final Storage storage = Storage.getStorageFor(issue, PresentationClass.DFT);
        final String content = "stubs/server/data/content/" + issueId + "/";
        storage.getTempDir().getParentFile().mkdirs();
        // issue.json is copied to the path that getTempDir returns; its parent folder is created
        // first.
        Files.copy(Paths.get(content + "issue.json"), storage.getTempDir().toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Exactly the three pages the reader tests expect, each copied to the path the reader
        // resolves for it.
        for (String page : new String[] { "p1.png", "p2.png", "p3.png" }) {
            final File file = new File(storage.resolvePath("pages/" + page));
            file.getParentFile().mkdirs();
            Files.copy(Paths.get(content + "pages/" + page), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return issue;
    }

    private static String issueJson() throws Exception {
        return new String(Files.readAllBytes(Paths.get(ISSUE_JSON)), StandardCharsets.UTF_8);
    }

    private static Issue issue() {
        // An issue built in memory with only its id and a fresh content status; no provider row is
        // needed for the parser tests.
        final Issue issue = new Issue("1011", null, null, null, null, null);
        issue.setContentStatus(new ContentStatus("1011"));
        return issue;
    }

    private V4MetablockParser parser(String json) throws Exception {
        final V4MetablockParser parser = V4MetablockParser.get(issue(), PresentationClass.DFT);
        // The file the parser reads is found through its private field and overwritten, so each
        // call parses the json given to it.
        final File file = ReflectionHelpers.getField(parser, "issueJson");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return parser;
    }

    private MagazineModel parse(String json) throws Exception {
        final Issue issue = issue();
        final V4MetablockParser parser = parser(json);
        // The issue passed to the model and mapper is a second in-memory object with the same id
        // as the one the parser was built for.
        return parser.populateModel(new MagazineModel(issue, PresentationClass.DFT), new V4ResourceMapper(issue, PresentationClass.DFT));
    }

    private static void account(String purchaseType, String status, boolean entitledTitle) {
        Property.PURCHASE_TYPE.setString(purchaseType);
        Property.UNLIMITED_STATUS.setString(status);
        // Title 101 is entitled only when asked; otherwise the set is empty.
        Property.ENTITLED_TITLE_IDS.setStringSet(entitledTitle ? Collections.singleton("101") : Collections.<String>emptySet());
        // Checks that the properties read back as the same values; a name that is not an enum
        // constant makes valueOf throw here.
        assertEquals(PurchaseType.valueOf(purchaseType), PurchaseType.getCurrent());
        assertEquals(UnlimitedStatus.valueOf(status), UnlimitedStatus.getCurrent());
    }
}
