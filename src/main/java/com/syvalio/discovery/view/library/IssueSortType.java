/*
 * Lists the library's sort orders, each carrying a label string resource, a metrics name, a filter
 * flag and an optional item limit. Static helpers store and read the chosen sort for each
 * IssueFilterType through that filter's sortProperty. Storing a new sort posts a SortChangeEvent
 * on the main thread. Other helpers turn a filter's options into display labels and find the index
 * of the selected option. bindLabel lets each constant fill in or hide an explanatory label;
 * constants that don't override it leave the label untouched.
 */
package com.syvalio.discovery.view.library;

import android.view.View;
import android.widget.TextView;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.SortChangeEvent;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.view.LibraryAdapterBase;

public enum IssueSortType {
    /**
     * The date disclaimer appears only when the adapter groups issues by title and the current
     * purchase type is unlimited; otherwise the label is hidden.
     */
    SORT_BY_DATE(R.string.date_sort, "NEWEST_FIRST") {
        @Override
        public final void bindLabel(TextView label, LibraryAdapterBase adapterBase) {
            //If the Adapter does not display issues grouped by Title, we don't need the label
            if (adapterBase.isTitleBased() && PurchaseType.getCurrent().isUnlimited()) {
                label.setText(R.string.disclaimer_sort_by_date);
            } else {
                label.setVisibility(View.GONE);
            }
        }
    },
    SORT_BY_TITLE(R.string.title_sort, "A_TO_Z") {
        @Override
        public final void bindLabel(TextView label, LibraryAdapterBase adapter) {
            if (adapter.isTitleBased() && PurchaseType.getCurrent().isUnlimited()) {
                label.setText(R.string.disclaimer_sort_by_date);
            } else {
                label.setVisibility(View.GONE);
            }
        }
    },
    /**
     * Uses the (String, Integer) constructor, so its label is home_last_opened_filter, isFilter is
     * true and limit is 20.
     */
    SORT_BY_LAST_OPENED("RECENTLY_OPENED", 20) {
        @Override
        public final void bindLabel(TextView label, LibraryAdapterBase adapterBase) {
            // A title id of -1 selects the all-titles text; any other id formats recently_opened
            // with the adapter's categoryName.
            if (adapterBase.getTitleId() == -1) {
                label.setText(R.string.recently_opened_all_titles);
            } else {
                label.setText(adapterBase.getActivity().getString(R.string.recently_opened, adapterBase.categoryName));
            }
        }

        @Override
        public final boolean isRecent() {
            return true;
        }
    },
    /**
     * Keeps the empty base bindLabel and the false isRecent.
     */
    SORT_BY_LAST_DOWNLOADED(R.string.last_downloaded, "LATEST_DOWNLOADED"),
    /**
     * Marked as a filter, with no limit.
     */
    SORT_BY_LAST_UPDATED(R.string.last_updated, true, "LAST_UPDATED");
    public static final IssueSortType defaultSort = IssueSortType.SORT_BY_TITLE;
    public final boolean isFilter;
    public final int resourceId;
    public final String metricsString;
    /**
     * Null for every constant except SORT_BY_LAST_OPENED, whose limit is 20.
     */
    public final Integer limit;

    /**
     * Every shorter constructor chains into the four-argument one; omitted values default to
     * isFilter false and limit null.
     */
    IssueSortType(int resourceId, String metricsString) {
        this(resourceId, false, metricsString);
    }

    IssueSortType(String metricsString, Integer limit) {
        this(R.string.home_last_opened_filter, true, metricsString, limit);
    }

    IssueSortType(int resourceId, boolean isFilter, String metricsString) {
        this(resourceId, isFilter, metricsString, null);
    }

    IssueSortType(int resourceId, boolean isFilter, String metricsString, Integer limit) {
        this.resourceId = resourceId;
        this.isFilter = isFilter;
        this.metricsString = metricsString;
        this.limit = limit;
    }

    /**
     * Saves the sort type for the given filter and posts a change event when it changed
     */
    public static synchronized void saveSort(IssueSortType type, IssueFilterType filter) {

        Property sortProperty = filter.sortProperty;
        String key = sortProperty.getDefaultString(NimApplication.getInstance());
        // The value read from the property is compared by constant name. The property is written
        // and the event posted only when the name differs, so saving the same sort twice posts one
        // event.
        if (!type.name().equals(key)) {
            sortProperty.putString(NimApplication.getInstance(), type.name());
            Events.postOnMainThread(new SortChangeEvent(type, filter));
        }
    }

    public static synchronized IssueSortType getSortFor(IssueFilterType filt) {
        // Search results always sort by title, whatever is stored for the search filter.
        if (filt.equals(IssueFilterType.SEARCH)) {
            return SORT_BY_TITLE;
        }
        Property property = filt.sortProperty;
        // valueOf throws IllegalArgumentException when the stored string is not the name of a
        // constant.
        return IssueSortType.valueOf(property.getDefaultString(NimApplication.getInstance()));
    }

    /**
     * Labels come back in the same order as the given array, so an index into the result matches
     * an index into the sorts array.
     */
    public static CharSequence[] getLabels(IssueSortType sorts[]) {
        CharSequence result[] = new CharSequence[sorts.length];
        for (int i = 0; i < sorts.length; ++i) {
            result[i] = NimApplication.getInstance().getString(sorts[i].resourceId);
        }
        return result;
    }

    public static int getSelectedIndex(IssueFilterType type) {
        IssueSortType[] allTypes = type.getSortTypes();
        IssueSortType sortType = IssueSortType.getSortFor(type);
        for (int i = 0; i < allTypes.length; ++i) {
            if (sortType == allTypes[i]) {
                return i;
            }
        }
        // Falls back to the first option when the stored sort is not among this filter's options.
        // For example, with a stored SORT_BY_LAST_DOWNLOADED and options [SORT_BY_TITLE,
        // SORT_BY_DATE], the result is 0.
        return 0;
    }

    public static IssueSortType[] getOptions(IssueFilterType type) {
        return type.getSortTypes();
    }

    public boolean isRecent() {
        return false;
    }

    /**
     * Only title, date and last-opened sorts are supported; the download and update orders return
     * false.
     */
    public static boolean isSupported(IssueSortType sortType) {
        switch (sortType) {
            case SORT_BY_TITLE:
                return true;
            case SORT_BY_DATE:
                return true;
            case SORT_BY_LAST_OPENED:
                return true;
            default:
                return false;
        }
    }

    public void bindLabel(TextView label, LibraryAdapterBase adapterBase) {
    }
}
