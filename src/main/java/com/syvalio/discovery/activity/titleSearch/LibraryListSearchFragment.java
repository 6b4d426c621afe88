/*
 * Lists issues whose title matches a search query, reusing the library list with fixed search
 * arguments. The static filterIssues does a case-insensitive substring match, and it also tries
 * the title with its accents removed. Opening a result first applies the search query in the
 * hosting Library activity, then opens the issue through the base class, and finally reports the
 * tapped title to analytics. Pull-to-refresh and the options menu are turned off for this
 * fragment.
 */
package com.syvalio.discovery.activity.titleSearch;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvalio.discovery.Library;
import com.syvalio.discovery.LibraryListFragment;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.view.library.IssueFilterType;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LibraryListSearchFragment extends LibraryListFragment {

    public LibraryListSearchFragment() {
        // The arguments are set in the constructor, so they live in the fragment's argument bundle
        // and survive recreation.
        Bundle args = new Bundle();
        args.putLong("categoryId", -2L);
        args.putSerializable("filterType", IssueFilterType.SEARCH);
        setArguments(args);
    }

    /**
     * A null list gives null and an empty list gives an empty result. The query must not be null,
     * because it is lowercased without a check.
     */
    public static List<Issue> filterIssues(List<Issue> unfilteredIssues, String query) {
        if (unfilteredIssues == null) {
            return null;
        }

        final String searchString = query.toLowerCase();
        final List<Issue> filteredIssues = new ArrayList<>();
        for (Issue issueIterator : unfilteredIssues) {
            String name = issueIterator.getTitle().getName().toLowerCase();
            // NFD splits accented letters into a base letter plus combining marks, and the regex
            // then removes every non-ASCII character. For example, "café" becomes "cafe", so the
            // query "cafe" matches. The query itself is not stripped, so "café" still matches
            // through name.
            String nameWithoutDiacritics = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
            if (name.contains(searchString) || nameWithoutDiacritics.contains(searchString)) {
                filteredIssues.add(issueIterator);
            }
        }

        return filteredIssues;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // Refresh is turned off and any spinner is stopped after the base view is built. The
        // spinner is stopped again in onResume.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(false);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        swipeRefreshLayout.setRefreshing(false);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    }

    @Override
    protected final void openItem(Issue issue) {
        // applySearchQuery() runs before the base class opens the issue.
        if (getActivity() instanceof Library) {
            ((Library) getActivity()).applySearchQuery();
        }
        super.openItem(issue);

        UserAnalytics analytics = UserAnalytics.getInstance();
        UserAction action = UserAction.TAP_QUERY;
        String titleNKC = issue.getTitle().getTitleNKC();
        // A JSONException is only logged. The analytics event is then skipped, but the issue has
        // already been opened.
        try {
            JSONObject object = new JSONObject();
            object.put("titleKey", titleNKC);
            analytics.sendEvent(action, object.toString());
        } catch (JSONException e) {
            Timber.d(e);
        }
    }
}
