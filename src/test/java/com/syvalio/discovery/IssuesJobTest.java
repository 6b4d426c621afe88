/*
 * Exercises, end to end under Robolectric, the issue list of a title, downloading and unpacking an
 * issue, storage cleanup, auto-download, metablock lookup and the archive download queue, against
 * a local server that setUp starts before each test and tearDown stops after it. Several tests
 * first fetch the newsstand and sign in through TestServer. They then drive the app either through
 * an IssuesActivity built by openIssues or by calling services directly, and poll with waitFor
 * until the content provider, the file system or the event bus shows the expected change.
 * Event-bus listeners are registered only around the call they observe and are unregistered in
 * finally blocks, so a listener never outlives its test.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.syvalio.discovery.TestServer.visibleTexts;
import static com.syvalio.discovery.TestServer.signIn;
import static com.syvalio.discovery.TestServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syvalio.discovery.activity.authentication.AuthenticationActivity;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.api.request.NewsstandWebserviceRequest;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.IssueStorage;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.view.LibraryAdapterBase;
import com.syvalio.discovery.view.library.LibraryItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import com.squareup.otto.Subscribe;
import com.syvalio.discovery.api.request.IssuesWebserviceRequest;
import com.syvalio.discovery.api.task.MetablockTask;
import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.archive.ArchiveState;
import com.syvalio.discovery.content.archive.UnpackingService;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.event.ArchiveDownloadEvents;
import com.syvalio.discovery.event.ArchiveUnpackEvents;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.service.download.ArchiveDownloadService;
import com.syvalio.discovery.service.download.DownloadJob;
import com.syvalio.discovery.service.download.NetworkType;
import com.syvalio.discovery.service.download.Priority;
import com.syvalio.discovery.service.issue.DownloadCommand;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.utils.DigestUtil;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.BackendServer;

/**
 * A title's issues, downloading an issue, and keeping storage in bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuesJobTest {

    /**
     * The Robolectric application cast to the app's own class; it serves as the context for
     * services, broadcasts, the content resolver and the cache directory.
     */
    private final NimApplication app = (NimApplication) RuntimeEnvironment.getApplication();

    /**
     * Root URL of the test server, returned by TestServer.start; expected URLs are built by
     * appending paths, e.g. base + "content/1021/issue.json".
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // Started anew for every test so that the URLs in each test refer to a running server.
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
        // The issue date also has to reach the screen as a month label, not only the adapter.
        assertTrue(visibleTexts(activity).contains("May 2024"));
    }

    @Test
    public void downloadAnEntitledIssue() throws Exception {
        // download() returns the path where the reader expects page p1; a real file there means
        // the archive was fetched and unpacked.
        final File page = download();
        assertTrue(page.isFile());
    }

    @Test
    public void cleaningFreesStoragePastTheCap() throws Exception {
        final File page = download();
        // The file system shrinks to 40 MB: the issue cache is now past its cap
        storageOf(40L << 20);
        // Runs a cleanup pass at once; storageOf has already reset lastRecalcTime, so the pass
        // uses the new 40 MB size (40 << 20 = 41,943,040 bytes).
        StorageCleaningService.startCleanup(1);
        // Both effects are waited for together because the page file and the issue's status row
        // may change at different moments.
        waitFor(() -> !page.exists()
                && issue(101, "1013").getContentStatus().getState() != ContentStatus.State.COMPLETE);
        assertFalse(page.exists());
        assertTrue(issue(101, "1013").getContentStatus().getState() != ContentStatus.State.COMPLETE);
    }

    @Test
    public void autoDownloadQueuesANewIssue() throws Exception {
        // Wi-Fi is set before any sync so that network state is settled when the new issue is
        // queued.
        onWifi();
        signIn("reader@example.com", "UNLIMITED_PREMIUM");
        // The first sync creates the title rows that the update below edits.
        new NewsstandWebserviceRequest().run();
        // The device last saw Orbit Science's April issue when the reader turned auto-download on
        final ContentValues seen = new ContentValues();
        seen.put(IssueContract.Title.latestIssueId, 1021L);
        // Written straight into the title table so that the device appears to have last seen issue
        // 1021 of title 102.
        EntitlementDatabase.getInstance().database.update("title", seen, "_id=?", new String[] { "102" });
        Title.setAutoDownload(102, true);

        // The next sync brings the May issue, which is queued for download on its own
        new NewsstandWebserviceRequest().run();
        // Polls up to 100 times at 50 ms (about 5 s), idling the main looper each round so that
        // work posted there can run; downloadType returns -1 until a command row exists.
        for (int i = 0; i < 100 && downloadType("1022") < 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The new issue's command carries the AUTOMATED type, stored as its ordinal.
        assertEquals(DownloadCommand.DownloadType.AUTOMATED.ordinal(), downloadType("1022"));
        // The issue that was already seen gets no command at all.
        assertEquals(-1, downloadType("1021"));
    }

    @Test
    public void metablockStatusDecidesBetweenUrlAndNotEntitled() throws Exception {
        signIn("basic.reader@example.com", "UNLIMITED_BASIC");
        new NewsstandWebserviceRequest().run();
        // The issue lists of both titles are fetched so that rows for issues 1021 and 1013 exist
        // before their metablocks are requested.
        new IssuesWebserviceRequest(101).run();
        new IssuesWebserviceRequest(102).run();

        // An entitled issue yields arg2 = 1 and the issue.json URL as obj.
        final Message entitled = metablock("1021");
        assertEquals(0, entitled.arg1);
        assertEquals(1, entitled.arg2);
        assertEquals(base + "content/1021/issue.json", entitled.obj);
        // A premium title answers RESOURCE_NOT_FOUND for a basic plan: a result without a URL
        final Message premium = metablock("1013");
        assertEquals(0, premium.arg1);
        assertEquals(0, premium.arg2);
        // Without a URL, the result still names its issue in the data bundle under container_id.
        assertEquals("1013", premium.getData().getString("container_id"));
    }

    @Test
    public void downloadsOnAMobileNetworkWaitUnlessCellularDataIsOn() {
        // Robolectric's default network is a mobile one
        assertEquals(NetworkType.MOBILE3G, NetworkType.fromNetworkInfo(NetworkStateMonitor.getCurrentNetworkInfo()));
        // On the default mobile network, with cellular data off, a download of issue 1013 is
        // blocked.
        assertTrue(IssuePreparationService.isDownloadBlockedOnCellular("1013", false));
        Property.CELLULAR_DATA_ENABLED.putBoolean(app, true);
        assertFalse(IssuePreparationService.isDownloadBlockedOnCellular("1013", false));
        // Reset before switching networks, so that the Wi-Fi case shows the network type alone
        // lifting the block.
        Property.CELLULAR_DATA_ENABLED.putBoolean(app, false);
        onWifi();
        assertEquals(NetworkType.WIFI, NetworkType.fromNetworkInfo(NetworkStateMonitor.getCurrentNetworkInfo()));
        assertFalse(IssuePreparationService.isDownloadBlockedOnCellular("1013", false));
    }

    @Test
    public void anArchiveTheServerDoesNotHaveEndsInADownloadError() throws Exception {
        onWifi();
        final List<Object> errors = new ArrayList<>();
        // An anonymous subscriber that collects every download error posted on the event bus.
        final Object listener = new Object() {
            @Subscribe
            public void onError(ArchiveDownloadEvents.DownloadErrorEvent event) {
                errors.add(event);
            }
        };
        Events.register(listener);
        try {
            // A path that the test server does not serve, enqueued at high priority.
            ArchiveDownloadService.getInstance().enqueue(base + "content/1013/missing.zip", "", Priority.DEFAULT_HIGH);
            waitFor(() -> !errors.isEmpty());
        } finally {
            // Unregistered even if waitFor fails, so the listener cannot catch events from later
            // tests.
            Events.unregister(listener);
        }
    }

    @Test
    public void anOutageStartsARunningDownloadAgainOnce() throws Exception {
        onWifi();
        final ArchiveDownloadService service = ArchiveDownloadService.getInstance();
        // A copy-on-write list, because the accept thread appends while the test thread reads its
        // size.
        final List<Socket> connections = new CopyOnWriteArrayList<>();
        // A server that takes the request and never answers, so the download is still running
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Accepts connections until the socket is closed at the end of the try block, which
            // makes accept throw and ends the loop.
            final Thread accepting = new Thread(() -> {
                try {
                    while (true) {
                        connections.add(silent.accept());
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            // A daemon thread, so that a blocked accept cannot keep the JVM alive.
            accepting.setDaemon(true);
            accepting.start();
            final String url = "http://127.0.0.1:" + silent.getLocalPort() + "/slow.zip";
            service.enqueue(url, "", Priority.DEFAULT_HIGH);
            // One accepted connection means the download is now in flight and waiting for an
            // answer.
            waitFor(() -> connections.size() == 1);

            Events.post(new NetworkEvents.OutageThresholdReachedEvent());
            // A second connection shows that the outage restarted the running download.
            waitFor(() -> connections.size() >= 2);
            // Waits a further 500 ms and drains the main looper, so that any extra restart would
            // have time to connect before the count is checked.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, connections.size());

            // cancelled as the reader's cancel does, so nothing runs on after the test
            final DownloadJob job = service.createJobs(Collections.singletonList(url), null, 0, false, Priority.DEFAULT_HIGH, false).get(0);
            service.getCall(job).cancel();
            service.sequencer.resolveJobs(job);
            service.jobCalls.remove(url);
        }
    }

    @Test
    public void anArchiveIsUnpackedIntoItsIssueOnlyWhenItsDigestMatches() throws Exception {
        final byte[] original = zip("pages/p9.png");
        // The digest is computed over the exact bytes written to disk, so the first unpack passes
        // the check.
        final String digest = DigestUtil.encode(MessageDigest.getInstance("SHA-256").digest(original));
        final File archive = new File(app.getCacheDir(), "pages.zip");
        Files.write(archive.toPath(), original);
        // The archive row records that digest, and unpacking posts the ready event.
        assertTrue(unpack(archiveRow("pages.zip", digest), archive) instanceof ArchiveUnpackEvents.UnpackReadyEvent);
        // Unpacked where the reader looks for issue 1013's files
        assertTrue(new File(storage().resolvePath("pages/p9.png")).isFile());

        // The file changes after its digest was recorded
        final File changed = new File(app.getCacheDir(), "more.zip");
        // Different entry names give different bytes, so these bytes no longer match the digest
        // recorded below.
        Files.write(changed.toPath(), zip("pages/p1.png", "pages/p2.png"));
        // The row reuses the first archive's digest, so the check fails and the error event is
        // posted.
        assertTrue(unpack(archiveRow("more.zip", digest), changed) instanceof ArchiveUnpackEvents.UnpackErrorEvent);
        // A failed check also marks the archive's row INVALID.
        assertEquals(ArchiveState.INVALID.value, archiveState("more.zip"));
        // Nothing from the rejected archive may reach the issue folder.
        assertFalse(new File(storage().resolvePath("pages/p1.png")).exists());
    }

    @Test
    public void unpackingRefusesEntriesOutsideTheIssueFolder() throws Exception {
        final File archive = new File(app.getCacheDir(), "evil.zip");
        // The second entry name climbs one directory above wherever it is unpacked.
        Files.write(archive.toPath(), zip("pages/p1.png", "../escaped.png"));
        // With no digest, both digest columns stay null, so only the entry check can reject this
        // archive.
        final ArchiveDescriptor descriptor = archiveRow("evil.zip", null);

        assertTrue(unpack(descriptor, archive) instanceof ArchiveUnpackEvents.UnpackErrorEvent);
        // "../escaped.png" resolved against the content directory would land in that directory's
        // parent, so the file must not exist there.
        assertFalse(new File(storage().getContentDir().getParentFile(), "escaped.png").exists());
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Signs in with the premium plan, opens the Ledger's issues on Wi-Fi and taps the download
     * control of its newest issue until the issue is COMPLETE; returns a page file the reader reads.
     */
    private File download() throws Exception {
        onWifi();
        // A 4 GB file system (4 << 30 bytes), large enough that storage does not stop the
        // download; the cleanup test shrinks it afterwards.
        storageOf(4L << 30);
        signIn("reader@example.com", "UNLIMITED_PREMIUM");
        final IssuesActivity activity = openIssues(101);
        // Polls until the row for the issue's date is visible before the test taps it.
        waitFor(() -> visibleTexts(activity).toString().contains("May 20, 2024"));
        item(activity, "May 20, 2024").findViewById(R.id.action_menu).performClick();
        // Waits until the provider reports the issue COMPLETE, which is the state the cleanup test
        // later checks against.
        waitFor(() -> issue(101, "1013").getContentStatus().getState() == ContentStatus.State.COMPLETE);
        // The archive is unpacked where the reader looks for the issue's files
        return new File(Storage.getStorageFor(issue(101, "1013"), PresentationClass.DFT).resolvePath("pages/p1.png"));
    }

    private Message metablock(String issueId) throws InterruptedException {
        final List<Message> messages = new ArrayList<>();
        // The handler runs on the main looper, which is where the task delivers its result.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // The looper recycles a message once handleMessage returns, so a copy is kept
                // instead of the original.
                final Message copy = Message.obtain(message);
                copy.setData(message.getData());
                messages.add(copy);
            }
        };
        // Running the executor inline does the task's background work on this thread; only the
        // handler delivery is left for waitFor to observe.
        new MetablockTask(handler, issueId, PresentationClass.DFT).executeOnExecutor(Runnable::run);
        waitFor(() -> !messages.isEmpty());
        return messages.get(0);
    }

    private static byte[] zip(String... names) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                // Each entry's content is its own name in UTF-8, e.g. "pages/p9.png" gives a
                // 12-byte entry, so archives with different names have different digests.
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** An archive row of issue 1013 as the preparer records it, read back as the app reads it. */
    private ArchiveDescriptor archiveRow(String path, String digest) {
        final ContentValues row = new ContentValues();
        row.put(ArchiveStateTable.Columns.container_id.name(), "1013");
        row.put(ArchiveStateTable.Columns.archive_id.name(), path);
        row.put(ArchiveStateTable.Columns.uri.name(), base + "content/1013/" + path);
        row.put(ArchiveStateTable.Columns.digest.name(), digest);
        // The algorithm is recorded only when a digest is given; with none, both columns are null.
        row.put(ArchiveStateTable.Columns.digest_alg.name(), digest == null ? null : "SHA-256");
        // The row starts as MISSING, as the preparer records an archive that has not been unpacked
        // yet.
        row.put(ArchiveStateTable.Columns.state.name(), ArchiveState.MISSING.value);
        EntitlementDatabase.getInstance().database.insert("archive_state", null, row);
        // Read back with the app's own projection and looked up by archive_id, which is the file
        // name passed in.
        final Cursor cursor = EntitlementDatabase.getInstance().database.query("archive_state", ArchiveDescriptor.projection(),
                ArchiveStateTable.Columns.archive_id.name() + "=?", new String[] { path }, null, null, null);
        try {
            // Fails the test at once if the insert did not produce a row.
            assertTrue(cursor.moveToFirst());
            return ArchiveDescriptor.fromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    private int archiveState(String path) {
        final Cursor cursor = EntitlementDatabase.getInstance().database.query("archive_state",
                new String[] { ArchiveStateTable.Columns.state.name() },
                ArchiveStateTable.Columns.archive_id.name() + "=?", new String[] { path }, null, null, null);
        try {
            // The row must exist; its state is returned as the raw integer stored in the table.
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    private static Storage storage() {
        // The storage of issue 1013 in which the unpack tests look for files.
        return Storage.getStorage("1013", PresentationClass.DFT, "", 0);
    }

    /** Runs UnpackingService on the archive and returns the unpack event it posts. */
    private Object unpack(ArchiveDescriptor descriptor, File archive) throws InterruptedException {
        final List<Object> events = new ArrayList<>();
        // One subscriber for both outcomes, so that whichever event the service posts first is
        // returned.
        final Object listener = new Object() {
            @Subscribe
            public void onReady(ArchiveUnpackEvents.UnpackReadyEvent event) {
                events.add(event);
            }

            @Subscribe
            public void onError(ArchiveUnpackEvents.UnpackErrorEvent event) {
                events.add(event);
            }
        };
        Events.register(listener);
        try {
            // The issue object handed to the service along with the archive row.
            final Issue container = new Issue(101L, "LEDGER", "2024-05-20");
            app.startService(UnpackingService.createIntent(app, descriptor, archive.getPath(), "", container, PresentationClass.DFT));
            waitFor(() -> !events.isEmpty());
            return events.get(0);
        } finally {
            Events.unregister(listener);
        }
    }

    private IssuesActivity openIssues(long titleId) throws Exception {
        // Syncs the newsstand so that the title row exists before it is queried.
        new NewsstandWebserviceRequest().run();
        final Cursor cursor = app.getContentResolver().query(IssueContract.titleUri(titleId), null, null, null, null);
        final Title title;
        try {
            // Fails the test if the title is unknown, instead of building a Title from an empty
            // cursor.
            assertTrue(cursor.moveToFirst());
            title = new Title(titleId, cursor);
        } finally {
            cursor.close();
        }
        final Intent intent = IssuesActivity.createIntent(app, title, OpenFrom.fromAllTitles(), false);
        // setup() drives the activity through create, start and resume, so its fragments are
        // attached when it is returned.
        return Robolectric.buildActivity(IssuesActivity.class, intent).setup().get();
    }

    /** Robolectric's default network is a mobile one. */
    private void onWifi() {
        final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active one.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // as Android tells the app's receiver, which hands the change on to the download queue
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so that the receiver handles the broadcast before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's StatFs knows no file system size until one is registered; the storage margin
     * is computed again on its next read.
     */
    private void storageOf(long bytes) {
        // Sizes are passed in blocks, e.g. 40 MB / 4096 = 10,240 blocks; free and available blocks
        // are both registered as zero.
        ShadowStatFs.registerStats(IssueStorage.getStorageDirectory(false), (int) (bytes / ShadowStatFs.BLOCK_SIZE), 0, 0);
        // A time far in the past, so the next read treats the stored storage margin as stale.
        ReflectionHelpers.setStaticField(StorageCleaningService.class, "lastRecalcTime", -60000L);
    }

    private static List<String> issueIds(IssuesActivity activity) {
        // The issue list lives in a fragment; its adapter is private and is read by reflection.
        final Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.issues_container);
        final LibraryAdapterBase adapter = ReflectionHelpers.getField(fragment, "adapter");
        final List<String> ids = new ArrayList<>();
        // Before loading finishes, the adapter or its issue list may be null, which yields an
        // empty list so that waitFor can keep polling.
        if (adapter != null && adapter.issues != null) {
            for (Issue issue : adapter.issues) {
                ids.add(issue.getIssueId());
            }
        }
        return ids;
    }

    /** The type of the download command queued for the issue, -1 for none. */
    private int downloadType(String issueId) {
        final Cursor cursor = app.getContentResolver().query(IssueContract.downloadCommandUri,
                new String[] { DownloadCommandTable.Columns.dc_type.name() },
                DownloadCommandTable.Columns.dc_container_id.name() + "=?", new String[] { issueId }, null);
        try {
            // Only the first matching command is read; -1 means no command is queued for the
            // issue.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private Issue issue(long titleId, String issueId) {
        // Scans every issue of the title, since the query is not filtered by issue id; returns
        // null when the id is absent.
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
        return null;
    }
    /**
     * The list row (LibraryItemView) that shows the text.
     */
    private static View item(Activity activity, String text) {
        // The text must be visible on screen: findText returns null otherwise, and climbing from
        // null would throw.
        View view = findText(activity.getWindow().getDecorView(), text);
        // Climbs from the matching TextView to the enclosing row so that controls inside that row
        // can be found.
        while (!(view instanceof LibraryItemView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View findText(View view, String text) {
        // A hidden view hides its whole subtree, so hidden rows never match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches on containment, so "May 20, 2024" also finds a longer label that includes it.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order; the first match found is returned.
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
