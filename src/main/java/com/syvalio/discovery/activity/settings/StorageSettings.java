/*
 * Shows storage-cleanup choices and deletes downloaded content the user confirms. The activity
 * only hosts StorageSettingsFragment. That fragment fills four removal preferences from database
 * queries and refreshes them on each resume. Clicking one opens RemoveContainersDialog, and its
 * confirm callback starts a DeleteContainerTask. The task's handler closes the progress dialog and
 * refreshes the preferences again. The running task is tracked in taskWatcher under the key
 * "delete_issues", and onResume, the cancel listener and the handler all look it up there.
 */
package com.syvalio.discovery.activity.settings;

import com.syvalio.discovery.R;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvalio.discovery.dialog.RemoveContainersDialog;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.utils.AsyncTaskWatcher;
import com.syvalio.discovery.utils.SerializablePair;
import com.syvalio.discovery.view.NimProgressDialog;
import com.syvalio.discovery.view.library.DeleteContainerTask;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class StorageSettings extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each onCreate puts a new fragment into the activity's content root, replacing whatever
        // is already there.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, new StorageSettingsFragment());
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly instead of popping any fragment back stack.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button acts like back, and every menu item is reported as handled
        // because the method always returns true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    public static class StorageSettingsFragment extends PreferenceFragment implements RemoveContainersDialog.Callback {

        /**
         * Created in onCreate, so it must not be touched before the fragment's onCreate has run.
         */
        protected AsyncTaskWatcher taskWatcher;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The name and mode must be set before addPreferencesFromResource, so that the
            // inflated preferences read and write the private "NimPreferences" file instead of the
            // default one.
            getPreferenceManager().setSharedPreferencesName("NimPreferences");
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

            addPreferencesFromResource(R.xml.pref_storage);

            taskWatcher = new AsyncTaskWatcher();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Hide the progress dialog unless a delete task is still running
            if (!taskWatcher.tasks.containsKey("delete_issues")
                    || AsyncTask.Status.FINISHED.equals(taskWatcher.tasks.get("delete_issues").getStatus())) {
                NimProgressDialog.dismiss((AppCompatActivity) getActivity());
            }

            // The counts are queried again on every resume, because downloads or deletions may
            // have changed the content while the screen was hidden.
            updateRemovalPreferences();
            UserAnalytics.getInstance().sendEvent(UserAction.STORAGE_SETTINGS_OPEN, "");
        }

        @Override
        public void onPause() {
            super.onPause();
            UserAnalytics.getInstance().sendEvent(UserAction.STORAGE_SETTINGS_CLOSE, "");
        }

        private void setupPreference(Preference preference, UserAction action, List<SerializablePair<String, Integer>> removeItems) {
            setupPreferenceWithExtras(preference, action, removeItems, null);
        }

        private void setupPreferenceWithExtras(Preference preference, UserAction action, List<SerializablePair<String, Integer>> removeItems, List<SerializablePair<String, Integer>> extras) {
            // The count and the enabled state come only from removeItems, before any extras are
            // added. For example, 0 issues and 3 articles give a disabled preference whose summary
            // is the plural text for 0.
            String size = getResources().getQuantityString(R.plurals.storage_remove_issue_count, removeItems.size(), removeItems.size());
            preference.setEnabled(!removeItems.isEmpty());
            preference.setSelectable(!removeItems.isEmpty());

            if (extras != null && !extras.isEmpty()) {
                // This appends to the caller's list in place, so the click listener gets the
                // issues and the extras together.
                removeItems.addAll(extras);
            }
            preference.setOnPreferenceClickListener(new ShowConfirmOnClickListener(removeItems, action));
            preference.setSummary(size);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            if (view != null) {
                ListView lv = (ListView) view.findViewById(android.R.id.list);
                int dpi = getActivity().getResources().getDisplayMetrics().densityDpi;
                // The integer division rounds the density down to whole steps of 160 dpi. For
                // example, 480 dpi gives 3 × 10 = 30 px, 240 dpi gives 10 px, and 120 dpi gives 0
                // px. The right side gets no padding.
                int padding = (10 * (dpi / 160));
                lv.setPadding(padding, padding, 0, padding);
            }
            return view;
        }

        @Override
        public final void onContainersRemove(HashSet<SerializablePair<String, Integer>> forRemove, String tag) {
            UserAnalytics.getInstance().sendEvent(UserAction.STORAGE_CLEAR_CONFIRM,"");

            // Cancelling the progress dialog cancels whatever task is currently stored under
            // "delete_issues".
            NimProgressDialog.show((AppCompatActivity) getActivity(), new NimProgressDialog.OnProgressDialogCancelListener() {
                @Override
                public final void onCancelled() {
                    taskWatcher.cancelTask("delete_issues");
                }
            });

            @SuppressWarnings("unchecked")
            DeleteContainerTask task = new DeleteContainerTask(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The handler runs when the task posts to it. It refreshes the preferences
                    // only while the fragment is attached, and any failure during the refresh is
                    // only logged.
                    NimProgressDialog.dismiss((AppCompatActivity) getActivity());
                    if (!isDetached()) {
                        try {
                            updateRemovalPreferences();
                        } catch (Exception e) {
                            Timber.d(e, "setupRemoveMagazinesButtons()");
                        }
                    }

                    taskWatcher.cancelTask("delete_issues");
                }
            }, tag);

            // Any earlier delete task is cancelled before the new one takes its slot, so the
            // watcher holds at most one task under this key.
            taskWatcher.cancelTask("delete_issues");
            taskWatcher.tasks.put("delete_issues", task);
            // SERIAL_EXECUTOR runs delete tasks one at a time. The set has already removed
            // duplicate pairs before they become the varargs array.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, forRemove.toArray(new SerializablePair[0]));
        }

        protected final void updateRemovalPreferences() {
            // Every query result below goes through removeAlreadyQueued before it reaches a
            // preference. Only REMOVE_ALL also includes standalone articles.
            List<SerializablePair<String, Integer>> allItems = Issue.selectIssueIdsAsList(Issue.READY_ISSUE_SELECTION, null);
            List<SerializablePair<String, Integer>> allArticles = StandaloneArticle.selectArticleIdsAsList(StandaloneArticle.READY_ARTICLE_SELECTION);
            allItems = IssuePreparationService.removeAlreadyQueued(allItems);
            allArticles = IssuePreparationService.removeAlreadyQueued(allArticles);
            setupPreferenceWithExtras(findPreference("REMOVE_ALL"), UserAction.STORAGE_CLEAR_ALL, allItems, allArticles);

            List<SerializablePair<String, Integer>> opened = Issue.selectIssueIdsAsList(Issue.OPENED_ISSUE_SELECTION, null);
            opened = IssuePreparationService.removeAlreadyQueued(opened);
            setupPreference(findPreference("REMOVE_OPENED"), UserAction.STORAGE_CLEAR_READ, opened);

            // The cutoff is the current time minus 604,800,000 ms (7 days), and it is passed to
            // the selection as a decimal string.
            long date = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
            List<SerializablePair<String, Integer>> olderThanWeek = Issue.selectIssueIdsAsList(Issue.LAST_OPENED_BEFORE_DATE_SELECTION, new String[]{Long.toString(date)});
            olderThanWeek = IssuePreparationService.removeAlreadyQueued(olderThanWeek);
            setupPreference(findPreference("REMOVE_OLDER_1_WEEK"), UserAction.STORAGE_CLEAR_WEEK, olderThanWeek);

            // 30 days is 2,592,000,000 ms, which is larger than the int range. The value stays
            // correct because TimeUnit returns a long and date is a long.
            date = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
            List<SerializablePair<String, Integer>> olderThanMonth = Issue.selectIssueIdsAsList(Issue.LAST_OPENED_BEFORE_DATE_SELECTION, new String[]{Long.toString(date)});
            olderThanMonth = IssuePreparationService.removeAlreadyQueued(olderThanMonth);
            setupPreference(findPreference("REMOVE_OLDER_1_MONTH"), UserAction.STORAGE_CLEAR_MONTH, olderThanMonth);
        }

        /**
         * Holds the list and action for a single preference. A new listener replaces the old one
         * each time updateRemovalPreferences runs.
         */
        private class ShowConfirmOnClickListener implements Preference.OnPreferenceClickListener {
            protected List<SerializablePair<String, Integer>> selectedItems;
            private UserAction action;


            public ShowConfirmOnClickListener(List<SerializablePair<String, Integer>> selectedItems, UserAction action) {
                this.selectedItems = selectedItems;
                this.action = action;
            }

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The item count is tracked when the preference is clicked, before the user
                // confirms or cancels the dialog.
                UserAnalytics.getInstance().trackCountEvent(action, selectedItems.size());

                // Copying into a HashSet removes duplicates. The preference key is passed as the
                // tag, which comes back in onContainersRemove and is given to DeleteContainerTask.
                RemoveContainersDialog.newInstance(new HashSet<SerializablePair<String, Integer>>(selectedItems), StorageSettingsFragment.this, preference.getKey())
                        .show(getFragmentManager(), null);

                return true;
            }
        }
    }
}
