/*
 * Checks the settings, storage, auto-download and help screens, the home screen choice, the
 * storage size and percent arithmetic and the rating prompt, each against a local server started
 * fresh per test. Activities are built directly with Robolectric, or from the intent captured
 * after a drawer tap: navigation is checked through the started intent, and the target screen is
 * then set up separately. State passes through Property values, the entitlement database and the
 * server's stored preferences, so each test writes these first and only then builds the activity
 * that reads them. Background work is awaited with waitFor, which polls a condition while draining
 * the main looper and fails with an assertion if it never holds.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import com.syvalio.discovery.activity.highlights.HighlightsFragment;
import com.syvalio.discovery.activity.preferences.AutoDownloadSettings;
import com.syvalio.discovery.activity.preferences.HelpSettings;
import com.syvalio.discovery.activity.preferences.ManagingHelpActivity;
import com.syvalio.discovery.activity.preferences.ReadingHelpActivity;
import com.syvalio.discovery.activity.preferences.WhatsNewVersionActivity;
import com.syvalio.discovery.activity.settings.Settings;
import com.syvalio.discovery.activity.settings.StorageSettings;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.PreferencesResponse;
import com.syvalio.discovery.api.response.SignInResponse;
import com.syvalio.discovery.content.storage.IssueStorage;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.service.metrics.Trigger;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.view.preferences.HyperLinkPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Settings, storage settings, auto-download settings, help and what's new.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Before
    public void setUp() throws Exception {
        // A new server per test, so accounts and preferences never carry over.
        TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void emailNotificationSwitchIsWrittenToTheServer() throws Exception {
        // The credentials the app's sign-in writes, for an account made with POST accounts
        final SignInResponse.Session session = ApiProvider.getStoreApi()
                .createAccount("android", "reader@example.com", "secret1", false).blockingFirst().result;
        // Writing the token, user id and name directly is what lets isLoggedIn hold without going
        // through the sign-in screen.
        Property.STORE_AUTH_TOKEN.setString(session.storeAuthToken);
        Property.USER_ID.putLong(RuntimeEnvironment.getApplication(), session.user.id);
        Property.USERNAME.setString(session.user.email);
        assertTrue(NimApplication.isLoggedIn());
        // The new account starts with notifications off, so a later true on the server can come
        // only from the switch.
        assertFalse(serverPreferences().email_notification_preference);

        // Library is built after the properties are set, so it starts signed in.
        final Library library = Robolectric.buildActivity(Library.class).setup().get();
        TestServer.tapDrawerItem(library, "Settings");
        // Robolectric only records the start, so Settings is built from this intent on the next
        // lines.
        final Intent opened = shadowOf(library).getNextStartedActivity();
        assertEquals(Settings.class.getName(), opened.getComponent().getClassName());
        final Settings settings = Robolectric.buildActivity(Settings.class, opened).setup().get();
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_frame);
        final SwitchPreferenceCompat email = (SwitchPreferenceCompat) fragment.findPreference("email_notification_preference");
        // The switch is filled in asynchronously; waiting for it to show off makes the click below
        // act on the loaded state.
        waitFor(() -> !email.isChecked());

        email.performClick();
        // The change is sent off the main thread, so the server is polled; comparing with
        // Boolean.TRUE also tolerates a null field.
        waitFor(() -> Boolean.TRUE.equals(serverPreferences().email_notification_preference));
        assertTrue(email.isChecked());
        assertTrue(serverPreferences().email_notification_preference);

        // The account link points at the stand-in's store page; the storage entry opens its screen
        final HyperLinkPreference account = (HyperLinkPreference) fragment.findPreference(settings.getString(R.string.account_pref_key));
        assertTrue(account.summaryText.toString(), account.summaryText.toString().contains("shop.example"));
        fragment.findPreference("storage_settings").performClick();
        // Only the started intent is checked here; the storage screen is exercised by the next
        // test.
        assertEquals(StorageSettings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cleaningReadIssuesFreesTheirContent() throws Exception {
        final SQLiteDatabase db = EntitlementDatabase.getInstance().database;
        // The issue row and its status row share container id 501, which is how the status is tied
        // to the issue.
        db.insert("issue", null, Issue.createContentValues("501", 7L, "May 2026", "20260501", "MMMM yyyy", "2026-05-01", "t"));
        final ContentValues status = new ContentValues();
        status.put("container_id", "501");
        status.put("state", "READY");
        status.put("state_etv", "GONE");
        status.put("has_metablock", 1);
        status.put("downloaded_size", 1000);
        // A last-opened time of now is what makes this issue count as opened.
        status.put("last_opened_date", System.currentTimeMillis());
        db.insert("content_status", null, status);

        final StorageSettings activity = Robolectric.buildActivity(StorageSettings.class).setup().get();
        final android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        // This screen uses the platform preference classes, not the support library ones used
        // elsewhere.
        final android.preference.Preference opened = fragment.findPreference("REMOVE_OPENED");
        assertTrue(opened.isEnabled());
        // The summary counts the one opened issue inserted above.
        assertEquals("1 issue", opened.getSummary().toString());

        // The click listener is invoked directly rather than through performClick.
        opened.getOnPreferenceClickListener().onPreferenceClick(opened);
        idle();
        android.support.v7.app.AlertDialog dialog = null;
        // The last DialogFragment found wins; if none is shown, dialog stays null and the button
        // lookup below throws.
        for (android.app.Fragment shown : activity.getFragmentManager().getFragments()) {
            if (shown instanceof DialogFragment) {
                dialog = (android.support.v7.app.AlertDialog) ((DialogFragment) shown).getDialog();
            }
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Cleaning runs in the background, so the test first waits for no issue to match the
        // opened selection, then for the entry to turn disabled.
        waitFor(() -> Issue.selectIssueIdsAsList(Issue.OPENED_ISSUE_SELECTION, null).isEmpty());
        waitFor(() -> !opened.isEnabled());
        // The status row survives cleaning, with state GONE and a downloaded size of zero.
        try (Cursor c = db.rawQuery("SELECT state, downloaded_size FROM content_status WHERE container_id=?", new String[]{"501"})) {
            assertTrue(c.moveToFirst());
            assertEquals("GONE", c.getString(0));
            assertEquals(0, c.getLong(1));
        }
    }

    @Test
    public void autoDownloadSwitchIsWrittenToTheTitle() throws Exception {
        final ContentValues title = new ContentValues();
        // Id 7 is the id read back later with autoDownload(7L).
        title.put("_id", 7L);
        title.put("title_name", "Orbit Science");
        title.put("favorite", "FAVORITE");
        title.put("is_auto_download", 0);
        EntitlementDatabase.getInstance().database.insert("title", null, title);

        final AutoDownloadSettings activity = Robolectric.buildActivity(AutoDownloadSettings.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The list fills asynchronously, and one row is expected because only one title exists.
        waitFor(() -> list.getChildCount() == 1);
        // Each row is itself a SwitchCompat labelled with the title name.
        final SwitchCompat row = (SwitchCompat) list.getChildAt(0);
        assertEquals("Orbit Science", row.getText().toString());
        assertFalse(row.isChecked());

        row.performClick();
        // The write reaches the title row off the main thread, so the value is polled until it
        // reads 1.
        waitFor(() -> autoDownload(7L) == 1);
    }

    @Test
    public void helpOpensEachPage() throws Exception {
        final Library library = Robolectric.buildActivity(Library.class).setup().get();
        TestServer.tapDrawerItem(library, "Help");
        final Intent opened = shadowOf(library).getNextStartedActivity();
        assertEquals(HelpSettings.class.getName(), opened.getComponent().getClassName());
        final HelpSettings help = Robolectric.buildActivity(HelpSettings.class, opened).setup().get();
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                help.getSupportFragmentManager().findFragmentById(R.id.container);
        // pages and keys are parallel arrays: the key at index i must open the activity at index
        // i.
        final List<Class<? extends BaseActivity>> pages = Arrays.asList(
                WhatsNewVersionActivity.class, ReadingHelpActivity.class, ManagingHelpActivity.class);
        final String[] keys = { "whats_new_version", "reading_magazines", "managing_magazines" };
        for (int i = 0; i < keys.length; i++) {
            fragment.findPreference(keys[i]).performClick();
            final Intent started = shadowOf(help).getNextStartedActivity();
            assertEquals(pages.get(i).getName(), started.getComponent().getClassName());
            // Building each page through setup checks that it starts and gets an action bar.
            final BaseActivity page = Robolectric.buildActivity(pages.get(i), started).setup().get();
            assertNotNull(page.getSupportActionBar());
        }

        fragment.findPreference("support").performClick();
        final Intent support = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // Only the view intent is checked; nothing is actually opened.
        assertTrue(support.getDataString(), support.getDataString().startsWith("http://127.0.0.1"));
    }

    @Test
    public void theChosenHomeScreenShowsAtStart() throws Exception {
        TestServer.signIn("reader@example.com", "UNLIMITED_PREMIUM");
        Library library = (Library) StartTest.startLauncher();
        // Before any choice is made, the launcher shows My Library.
        assertEquals("My Library", library.getSupportActionBar().getTitle());
        TestServer.tapDrawerItem(library, "Settings");
        final Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(library).getNextStartedActivity()).setup().get();
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_frame);

        // The list offers both screens; picking Highlights stores the value Library reads
        fragment.findPreference(settings.getString(R.string.choose_home_screen_pref)).performClick();
        idle();
        // getLatestDialog returns the most recently shown dialog, here the list the home screen
        // preference opened.
        final ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Highlights", choices.getAdapter().getItem(1).toString());
        // Clicking position 1, the Highlights entry asserted above, stores the choice.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        idle();

        // A second launcher start reads the stored choice and opens Highlights.
        library = (Library) StartTest.startLauncher();
        assertEquals("Highlights", library.getSupportActionBar().getTitle());
        assertTrue(library.currentFragment instanceof HighlightsFragment);
    }

    @Test
    public void storagePercentAndSizeConvertBothWays() {
        // 250,000 blocks of 4096 bytes: 1,024,000,000 bytes in all
        ShadowStatFs.registerStats(IssueStorage.getStorageDirectory(false), 250000, 200000, 200000);
        // The total is read from the same storage directory the stats were registered for.
        assertEquals(1024000000L, StorageCleaningService.getTotalStorageBytes(false));

        // 80 percent less the 100 MiB middle of pack
        final long capacity = StorageCleaningService.getCapacityForPercent(80);
        assertEquals(1024000000L * 80 / 100 - 100 * 1024 * 1024, capacity);
        // Round trip: the computed capacity maps back to exactly 80 percent.
        assertEquals(80, StorageCleaningService.getPercentForBytes(capacity));
        // Truncated: one byte short of 80 percent is 79
        assertEquals(79, StorageCleaningService.getPercentForBytes(capacity - 1));
    }

    @Test
    public void ratingPromptFiresOnlyOnceTheIntervalHasPassed() {
        // Any started activity can host the prompt; HelpSettings is used for its fragment manager.
        final HelpSettings activity = Robolectric.buildActivity(HelpSettings.class).setup().get();
        final NimApplication app = NimApplication.getInstance();
        Property.APP_RATING_NEEDED.putBoolean(app, true);
        Property.RATING_PROMPT_INTERVAL.putLong(app, 600000);
        // The prompt is due once active time reaches mark plus interval: 100000 + 600000 = 700000.
        Property.APP_RATING_MARK.putLong(app, 100000);

        // 699999 is one short of 700000, so no dialog shows and the flag stays set.
        Property.APP_ACTIVE_TIME.putLong(app, 699999);
        Trigger.promptAppRating(activity);
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("app-rating"));
        assertTrue(Property.APP_RATING_NEEDED.getBoolean(app, false));

        // At exactly 700000 the prompt shows, so the threshold is inclusive, and the flag is
        // cleared.
        Property.APP_ACTIVE_TIME.putLong(app, 700000);
        Trigger.promptAppRating(activity);
        idle();
        final DialogFragment rating = (DialogFragment) activity.getFragmentManager().findFragmentByTag("app-rating");
        assertTrue(rating.getDialog().isShowing());
        assertFalse(Property.APP_RATING_NEEDED.getBoolean(app, true));

        // Shown once: the cleared flag keeps it from firing again
        rating.dismiss();
        idle();
        Trigger.promptAppRating(activity);
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("app-rating"));
    }

    private static PreferencesResponse.Prefs serverPreferences() throws Exception {
        // A synchronous call on the test thread; body() is null for an error response, which would
        // throw here.
        return ApiProvider.getSecureStoreApi().getUserPreferences().execute().body().result;
    }

    private static int autoDownload(long titleId) {
        try (Cursor c = EntitlementDatabase.getInstance().database.rawQuery(
                "SELECT is_auto_download FROM title WHERE _id=?", new String[]{Long.toString(titleId)})) {
            // -1 marks a missing title row, so a deleted title fails the wait instead of matching.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 100 polls 50 ms apart, about 5 s, draining the main looper each time; the final call
     * turns a timeout into an assertion failure.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.call());
    }
}
