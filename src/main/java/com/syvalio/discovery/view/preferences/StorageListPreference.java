/*
 * Offers the storage soft cap as a list of disk percentages, each labelled with the byte capacity
 * that StorageCleaningService reports for that percentage. The preference stores a long
 * percentage, but ListPreference works with strings, so getPersistedString and persistString
 * convert between the two and refresh the summary each time. Entries are rebuilt in the
 * constructor and again by refreshSummary. The summary is kept in a field so that notifyChanged
 * fires only on real changes.
 */
package com.syvalio.discovery.view.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.utils.StringUtil;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Storage list {@link ListPreference}. This class creates the entries list from the size categories.
 */
public class StorageListPreference extends ListPreference {
    /**
     * Keyed by category percentage; TreeMap keeps the keys ascending, so entries and entry values
     * come out in the same order.
     */
    private final Map<Long, CharSequence> sizeEntries = new TreeMap<>();
    private final String maxLabel;
    private CharSequence selectedSummary;

    public StorageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources r = context.getResources();
        maxLabel = r.getString(R.string.max);

        loadEntries();
    }

    /**
     * Percent steps offered in the list; CATEGORY_MAX is shown with the localized max label
     * instead of a size.
     */
    public enum SizeCategory {
        CATEGORY_10(10), CATEGORY_25(25), CATEGORY_50(50), CATEGORY_75(75), CATEGORY_MAX(100);

        public final long value; // percentage

        SizeCategory(long value) {
            this.value = value;
        }

        /**
         * Each category accepts ±5 around its value: 10→[5,15], 25→[20,30], 50→[45,55],
         * 75→[70,80], 100→[95,105]. The windows do not overlap, and anything in a gap (e.g. 18 or
         * 40) falls back to CATEGORY_50. The bytes are first taken as a percentage of the disk.
         */
        public static SizeCategory fromPercent(long bytes) {
            for (SizeCategory category : SizeCategory.values()) {
                long c = StorageCleaningService.getPercentForBytes(bytes);
                if (c >= category.value - 5 && c <= category.value + 5) {
                    return category;
                }
            }
            return CATEGORY_50;
        }
    }

    private class StorageSizeEntry {
        public long sizeBytes;
        public String label;

        /**
         * The key is the category percentage, not sizeMb, and sizeMb only feeds the label:
         * CATEGORY_25 gives "25 % (" followed by the formatted size and ")".
         */
        public StorageSizeEntry(long sizeMb, SizeCategory sizeCategory) {
            this.sizeBytes = sizeCategory.value;
            if (sizeCategory == SizeCategory.CATEGORY_MAX) {
                label= maxLabel;
            } else {
                label = sizeCategory.value + " % (" + StringUtil.formatBytes(sizeMb, true, 0) + ")";
            }
        }
    }

    /**
     * Rebuilds the entries and entry values from the size categories that have a size.
     */
    private void loadEntries() {
        sizeEntries.clear();

        final SizeCategory[] sortedCategories = SizeCategory.values();
        for (SizeCategory category : sortedCategories) {
            // Categories whose capacity comes back zero or negative are left out, so the list can
            // have fewer than five entries.
            long size = StorageCleaningService.getCapacityForPercent(category.value);

            if (size > 0) {
                StorageSizeEntry entry = new StorageSizeEntry(size, category);
                sizeEntries.put(entry.sizeBytes, entry.label);
            }
        }

        // Default value of the storage soft cap
        long defMbCap = Long.parseLong(Property.STORAGE_SOFT_CAP.defaultValue); // this is a percentage
        // The default is the property's default percentage, passed as a Long.
        this.setDefaultValue(defMbCap);

        final CharSequence[] entries = new CharSequence[sizeEntries.size()];
        // These labels come from the same map as the entry values below, so index i of both arrays
        // describes the same category.
        this.setEntries(sizeEntries.values().toArray(entries));

        final Set<Long> set = sizeEntries.keySet();
        final CharSequence[] entryValues = new CharSequence[set.size()];
        int i = 0;
        for (long key : set) {
            entryValues[i++] = String.valueOf(key);
        }
        this.setEntryValues(entryValues);
    }

    @Override
    public final CharSequence getSummary() {
        return selectedSummary;
    }

    @Override
    public final void setSummary(CharSequence summary) {
        // Null-safe comparison. notifyChanged() is called only when the summary actually changes.
        if ((summary == null && selectedSummary != null) || (summary != null && !summary.equals(selectedSummary))) {
            selectedSummary = summary;
            notifyChanged();
        }
    }

    /**
     * Builds the summary from the soft-cap property and the capacity of the persisted percentage,
     * then rebuilds the entries so their size labels match current storage.
     */
    public final void refreshSummary() {
        long cap = Property.STORAGE_SOFT_CAP.getLongDefault(NimApplication.getInstance());
        long size = StorageCleaningService.getCapacityForPercent(getPersistedLong(cap));
        boolean useExternal = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance());
        int resourceId = useExternal ? R.string.storage_manager_summary_external : R.string.storage_manager_summary_internal;
        final String summary = getContext().getString(resourceId, cap, StringUtil.formatBytes(size, true, 0));

        setSummary(summary);

        loadEntries();
    }

    @Override
    protected final String getPersistedString(String defaultReturnValue) {
        // The string returned is the soft-cap property value, not the persisted long; the
        // persisted long only sizes the summary.
        long cap = Property.STORAGE_SOFT_CAP.getLongDefault(NimApplication.getInstance());
        long size = StorageCleaningService.getCapacityForPercent(getPersistedLong(cap));
        boolean useExternal = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance());
        int resourceId = useExternal ? R.string.storage_manager_summary_external : R.string.storage_manager_summary_internal;
        final String summary = getContext().getString(resourceId, cap, StringUtil.formatBytes(size, true, 0));

        setSummary(summary);
        return Long.toString(cap);
    }

    @Override
    protected final boolean persistString(String value) {
        // Parses the chosen entry value, a category percentage such as "50"; the summary is
        // updated before the long is written.
        long cap = Long.parseLong(value);
        long size = StorageCleaningService.getCapacityForPercent(cap);
        boolean useExternal = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance());
        int resourceId = useExternal ? R.string.storage_manager_summary_external : R.string.storage_manager_summary_internal;
        final String summary = getContext().getString(resourceId, cap, StringUtil.formatBytes(size, true, 0));

        setSummary(summary);
        return persistLong(cap);
    }
}
