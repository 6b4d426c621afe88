/*
 * Runs the settings screen. The activity sets up the toolbar and up navigation and hosts
 * SettingsFragment, which shows preferences stored in the "NimPreferences" file. When its view is
 * created, the fragment fills the notification switches from local values and starts a server
 * fetch, showing a loading dialog until the fetch reports back. It also registers a
 * SharedPreferences listener. That listener handles storage keys locally by refreshing the usage
 * summary and the external-storage switch, or by starting a storage transfer. Every other changed
 * key is pushed to the server. The listener is unregistered in onDestroyView, and the storage
 * summaries are rebuilt on each resume.
 */
package com.syvalio.discovery.activity.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.TransferringStorageActivity;
import com.syvalio.discovery.activity.authentication.AuthProviderFactory;
import com.syvalio.discovery.activity.authentication.DaggerAuthenticatorComponent;
import com.syvalio.discovery.activity.authentication.provider.ExternalAuthProvider;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.api.PullPreferences;
import com.syvalio.discovery.api.PushPreferences;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.event.ExternalStorageAvailabilityChangeEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.utils.CellularUtil;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.SerializablePair;
import com.syvalio.discovery.utils.StringUtil;
import com.syvalio.discovery.view.NimProgressDialog;
import com.syvalio.discovery.view.preferences.HyperLinkPreference;
import com.syvalio.discovery.view.preferences.StorageListPreference;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Activity hosting the {@link Settings.SettingsFragment}.
 */
public class Settings extends BaseActivity {

    /**
     * Set through Settings_MembersInjector when the component injects this activity in onCreate.
     */
    AuthProviderFactory authProviderFactory;
    private ProgressDialog progressDialog;
    private ExternalAuthProvider externalAuthProvider = null;

    /**
     * Whether the activity was opened from a deep link.
     */
    private boolean deepLink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so authProviderFactory is already set when the
        // base class's creation code runs.
        DaggerAuthenticatorComponent.create().inject(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        Intent intent = getIntent();
        // Read once per creation. It decides in onOptionsItemSelected whether up navigation must
        // build a fresh task stack.
        deepLink = intent.getBooleanExtra("deepLink", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        showBanner();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setProgressStyle(R.style.NimTheme_ProgressDialog);
        progressDialog.setMessage(getResources().getString(R.string.processing_text));

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // On recreation the fragment manager restores the existing SettingsFragment. Adding one
        // here every time would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.settings_frame, new SettingsFragment());
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // When opened from a deep link there may be no parent in the current task. A new stack
            // with the parent is started, and navigateUpTo then finishes this activity.
            if (deepLink) { //show parent activity in new home stack
                Intent parentIntent = NavUtils.getParentActivityIntent(this);
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(parentIntent)
                        .startActivities((Bundle) null);
                NavUtils.navigateUpTo(this, parentIntent);
                return true;
            } else {
                // Normal case: return to the parent already in this task.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);

    }

    @Subscribe
    @Override
    public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent event) {
        super.onNetworkStateChange(event);
    }

    /**
     * Same re-declaration as above, for external-storage availability events.
     */
    @Subscribe
    @Override
    public void showExternalStorageRemovedSnackbar(ExternalStorageAvailabilityChangeEvent event) {
        super.showExternalStorageRemovedSnackbar(event);
    }

    /**
     * A failed authentication leaves settings and opens the library screen.
     */
    @Subscribe
    public void onAuthenticationFailedEvent(AuthenticationFailedEvent event) {
        NimApplication.openLibrary(this);
    }

    /**
     * Fragment holding all preference logic. Its listeners read the storage properties and update
     * the storage summary and switch.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        private NimProgressDialog progressDialog;

        /**
         * Re-entry guard for updateStorageSwitch, whose setChecked can lead back into it through
         * the preference change listener.
         */
        private boolean refreshing = false;

        /**
         * Called when the server fetch started in onCreateView finishes. It re-reads both
         * notification switches and closes the loading dialog.
         */
        private final PullPreferences.PreferenceListener preferenceListener = new PullPreferences.PreferenceListener() {
            @Override
            public void onPreferencesPulled() {
                // If the fragment view is already gone, the preferences are not touched.
                if (getView() == null) {
                    return;
                }
                syncPreferenceSwitch(Property.email_notification_preference);
                syncPreferenceSwitch(Property.tray_notification_preference);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        };

        /**
         * Listener attached to the "NimPreferences" file by syncPreferenceSwitch. The storage keys
         * are handled here, and any other key triggers a push to the server.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {
                // A new soft cap recomputes the usage percentage and re-checks the
                // external-storage switch.
                if (getString(R.string.pref_storage_soft_cap_key).equals(key)) {
                    final long newStorageSoftCap = Property.STORAGE_SOFT_CAP.getLongDefault(NimApplication.getInstance());
                    updateStorageSummary(newStorageSoftCap);
                    updateStorageSwitch();
                } else if (Property.EXTERNAL_FILES_DIRS_BASE.name().equals(key)) {
                    updateStorageSwitch();
                } else if (getString(R.string.pref_external_storage_key).equals(key)) {
                    final boolean newUseExternalStorageChoice = sharedPreferences.getBoolean(
                            getString(R.string.pref_external_storage_key), false);
                    // The switch key holds the user's new choice, and USE_EXTERNAL_STORAGE holds
                    // the setting in force. When they differ, the user has toggled the switch.
                    if (newUseExternalStorageChoice != Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance())) {// user changed setting
                        // Computes how many bytes would have to move for the new choice. Any
                        // positive amount shows a warning dialog before anything moves.
                        final long totalBytesToMove =
                                StorageCleaningService.computeDeletionTarget(0, newUseExternalStorageChoice, true);
                        if (totalBytesToMove > 0) {
                            // Warn the user .. there are files downloaded that will be moved
                            DialogFragment transferStorageWarningDialog =
                                    TransferStorageWarningDialog.newInstance(newUseExternalStorageChoice);
                            transferStorageWarningDialog.show(getFragmentManager(), null);
                        } else {
                            // Set the new property
                            Property.USE_EXTERNAL_STORAGE.setBoolean(newUseExternalStorageChoice);

                            // With nothing to move, the property is switched at once, the transfer
                            // is started, and the progress screen is opened.
                            StorageCleaningService.startStorageTransfer();

                            Intent transferingStorageIntent = TransferringStorageActivity.newIntent(SettingsFragment.this.getActivity());
                            startActivity(transferingStorageIntent);
                        }
                    } else {
                        // Selection wasn't changed
                        final long newStorageSoftCap = Property.STORAGE_SOFT_CAP.getLongDefault(NimApplication.getInstance());
                        // The choice matches the current setting, so only the summary and the
                        // switch are refreshed.
                        updateStorageSummary(newStorageSoftCap);
                        updateStorageSwitch();
                    }
                } else {
                    // Send new Preferences to Server
                    new PushPreferences().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
        };

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            PreferenceManager pm = getPreferenceManager();
            // Both calls point this manager at the same "NimPreferences" file that
            // syncPreferenceSwitch and the change listener use.
            pm.setSharedPreferencesName("NimPreferences");
            getPreferenceManager().setStorageDefault();
            addPreferencesFromResource(R.xml.pref_general);

            // For the A_LA_CARTE purchase type, the whole purchases category is removed from the
            // screen.
            if (PurchaseType.A_LA_CARTE.name().equals(Property.PURCHASE_TYPE.getDefaultString(NimApplication.getInstance()))) {
                PreferenceCategory purchaseCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.purchases_category));
                PreferenceScreen preferenceScreen = getPreferenceScreen();

                preferenceScreen.removePreference(purchaseCategory);
            }


            // Paired with SETTINGS_CLOSE, which is sent from onDestroy.
            UserAnalytics.getInstance().sendEvent(UserAction.SETTINGS_OPEN, "");

            Preference disableCellular = findPreference(getString(R.string.cellular_pref));

            // Devices without a cellular network do not get the cellular preference.
            if (!CellularUtil.hasCellularNetwork()) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                preferenceScreen.removePreference(disableCellular);
            }
            ListPreference preference = (ListPreference) findPreference(getResources().getString(com.syvalio.discovery.R.string.choose_home_screen_pref));
            if (preference != null) {
                // Records the chosen home screen section. Returning true lets the list preference
                // save the new value.
                preference.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) (changed, o) -> {
                    UserAnalytics.getInstance().trackLabelEvent(UserAction.HOMESCREEN_DEFAULT, UserAction.getSectionName((String) o));
                    return true;
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The switches are filled from local values first, so they show something while the
            // server fetch is pending.
            syncPreferenceSwitch(Property.email_notification_preference);
            syncPreferenceSwitch(Property.tray_notification_preference);

            // The fetch reports to preferenceListener, which dismisses the dialog shown on the
            // next line.
            PullPreferences.fetchPreferences(preferenceListener);
            progressDialog = NimProgressDialog.show(((AppCompatActivity) getActivity()), getString(R.string.settings_loading));
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Undoes the registration made in syncPreferenceSwitch, so the listener stops firing
            // after the view is gone.
            Property.unregisterListener(getActivity(), preferenceChangeListener);
            if(progressDialog!=null) {
                // Dismisses with state loss allowed, since the fragment's state may already be
                // saved at this point.
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // The summary is recomputed on every resume, since cache use may have changed while
            // the screen was away.
            final long newStorageSoftCap = Property.STORAGE_SOFT_CAP.getLongDefault(NimApplication.getInstance());
            updateStorageSummary(newStorageSoftCap);

            // Init the Auto-download Newspaper Summary
            int autoDownloadCount = 0;
            // Counts ready issues that are not yet queued. Example: 3 ready with 1 already queued
            // gives 2.
            List<SerializablePair<String, Integer>>
                    readyIssues = Issue.selectIssueIdsAsList(Issue.READY_ISSUE_SELECTION, null);
            if (readyIssues != null && !readyIssues.isEmpty()) {
                autoDownloadCount = IssuePreparationService.removeAlreadyQueued(readyIssues).size();
            }
            Preference autoDownloadPreference = findPreference(getString(R.string.pref_autodownload_newspaper_key));
            // The count is passed twice: once to choose the plural form and once to fill its
            // placeholder.
            autoDownloadPreference.setSummary(getResources().getQuantityString(
                    R.plurals.CFC_pref_workspan_X_issues, autoDownloadCount, autoDownloadCount));

            // Change preference summary to reflect the selected size of cache
            Preference pref = findPreference(getString(R.string.pref_max_cache_key));
            // The list value arrives as a decimal string. For example, "1000" is parsed to 1000
            // and the summary is recomputed for that cap. A non-numeric value would make parseLong
            // throw. Returning true lets the new value be saved.
            pref.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) (changed, newCacheCapValue) -> {
                final long newStorageCap = Long.parseLong((String) newCacheCapValue);
                updateStorageSummary(newStorageCap);
                return true;
            });

            // The switch state can change while the screen is away (storage mounted or transfer
            // done), so it is refreshed on each resume.
            updateStorageSwitch();

            // Update manage account hyperlink
            HyperLinkPreference accountPref = (HyperLinkPreference) findPreference(getString(R.string.account_pref_key));
            if (accountPref != null) {
                // Attach the URL for the account page which can be used in the external Web browser
                String nimStoreURL = Property.NIM_STORE_URL.getDefaultString(NimApplication.getInstance());
                // The account link is the store base URL with the account path appended.
                String magazineManagerURL = nimStoreURL + "/storefront/account";
                // The URL is wrapped in an anchor inside the formatted summary string, and
                // fromHtml turns it into a clickable span.
                accountPref.summaryText =  Html.fromHtml(String.format(getString(R.string.manage_account_summary), "<a href="+magazineManagerURL+">shop.example</a>"));
                // The redraw is scheduled only once the summary view exists. Before that, the
                // stored summaryText is used when the view is created.
                if (accountPref.summaryView != null) {
                    accountPref.scheduleSummaryUpdate();
                }
            }
            // Force the list preference to update its summary
            StorageListPreference maxStoragePref = (StorageListPreference) findPreference(getString(R.string.pref_max_cache_key));
            maxStoragePref.refreshSummary();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Sent when the fragment is destroyed, closing the SETTINGS_OPEN event from
            // onCreatePreferences.
            UserAnalytics.getInstance().sendEvent(UserAction.SETTINGS_CLOSE, "");
        }

        /**
         * Shows used transient cache space as formatted bytes plus a percentage of the capacity
         * that getCapacityForPercent returns for softCap. It does nothing if the summary
         * preference is absent.
         */
        final void updateStorageSummary(final long softCap) {
                Preference storagePrefSummary = findPreference(NimApplication.getInstance()
                        .getString(R.string.pref_cache_summary_key));
                if (storagePrefSummary != null) {
                    final long cacheUsed = StorageCleaningService.getUsedTransientCacheSpace(Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance()));
                    // The float multiply keeps fractions. For example, 250 bytes used of a
                    // capacity of 1000 gives 25.0 rather than a truncated integer.
                    storagePrefSummary.setSummary( getString(R.string.settings_current_percent_usage,
                            StringUtil.formatBytes(cacheUsed, true, 0),
                            (cacheUsed * 100F) / StorageCleaningService.getCapacityForPercent(softCap)));
                }
            }

        /**
         * Syncs the external-storage switch with the current property, then shows and enables it
         * only when external storage exists with enough space.
         */
        final void updateStorageSwitch() {
            if (!refreshing) {
                // The flag is set before setChecked so that a nested call triggered through the
                // change listener returns at once.
                refreshing = true;
                PreferenceCategory storageCategory = (PreferenceCategory) findPreference(getString(R.string.pref_storage_category));
                SwitchPreferenceCompat storageSwitch = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_external_storage_key));
                if (Build.VERSION.SDK_INT >= 19) { //SD CARD ACCESS requires Kitkat
                    final boolean useExternalStorage = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance());
                    // Mirrors the setting in force, which undoes a toggle the listener has not
                    // applied.
                    storageSwitch.setChecked(useExternalStorage);

                    // Set the visibility based on if external storage is available and has enough storage;
                    // default external storage requires 500MB
                    boolean enabled = false;
                    // Enable and make visible based on external storage availability
                    File externalFilesDir = Storage.getExternalFilesDir();
                    if(null != externalFilesDir) {
                        long availableStorage = StorageCleaningService.getTotalStorageBytes(true);
                        // The check is strictly greater, so exactly 500,000,000 bytes still leaves
                        // the switch hidden.
                        if(availableStorage > 500000000) {
                            enabled = true;
                        }
                    }

                    // Enabled and visible always change together, so the switch is never visible
                    // but disabled.
                    storageSwitch.setEnabled(enabled);
                    storageSwitch.setVisible(enabled);
                } else { //remove storage switch
                    // On older releases the switch is removed entirely, if it is still present.
                    if (storageSwitch != null) {
                        storageCategory.removePreference(storageSwitch);
                    }
                }
                // The guard is cleared only when the method finishes, so the next call runs
                // normally.
                refreshing = false;
            }
        }

        /**
         * Fills one notification switch from its property and makes sure the change listener is
         * attached to the "NimPreferences" file.
         */
        private void syncPreferenceSwitch(final Property property) {
            // The preference key is the property's enum name.
            Preference preference = findPreference(property.name());
            if (preference != null) {
                PreferenceManager preferenceManager = preference.getPreferenceManager();
                if (preferenceManager != null) {
                    // Repeats the file selection from onCreatePreferences, since this also runs
                    // from onCreateView and the fetch callback.
                    preference.getPreferenceManager().setSharedPreferencesName("NimPreferences");
                    preference.getPreferenceManager().setStorageDefault();
                    SharedPreferences sharedPreferences = preference.getPreferenceManager().getSharedPreferences();
                    // Registration happens on every sync. onDestroyView unregisters it.
                    sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

                    // The switch shows the value Property reports, not the raw entry read from the
                    // file.
                    boolean pagemapperPreference = property.getBoolean(getActivity(), true);

                    ((SwitchPreferenceCompat)preference).setChecked(pagemapperPreference);

                    // The log shows "(null)" as the key unless the property is already stored in
                    // the file.
                    String key = "(null)";
                    Map<String, ?> prefs = sharedPreferences.getAll();
                    if (prefs.containsKey(property.name())) {
                        key = property.name();
                    }
                    Timber.d("Preference.fixPmFilename: key/value: %s = %s", key, pagemapperPreference);
                }
            }
        }
    }
}
