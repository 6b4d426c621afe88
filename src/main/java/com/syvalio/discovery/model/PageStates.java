/*
 * Holds scroll positions keyed by PageIndex (page index plus orientation), either loaded from
 * EntitlementDatabase for an issue id or rebuilt from a Parcel. A lookup falls back to the given
 * stack index in the opposite orientation, and setting a position removes that
 * opposite-orientation entry, so at most one of the two is kept.
 */
package com.syvalio.discovery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.db.EntitlementDatabase;

import java.util.HashMap;
import java.util.Map;

/** Representation of all of the scroll state for a issue's pages indexed by page index. */
public class PageStates implements Parcelable {
    private Map<PageIndex, Float> pageIndiciesToScrollPosition = new HashMap<>();

    private PageStates(final Parcel in) {
        // Reads a count and then that many (index, orientation OS value, float) triples, matching
        // writeToParcel.
        final int numEntries = in.readInt();
        for (int i = 0; i < numEntries; i++) {
            final int pageIndex = in.readInt();
            final PageStack.Orientation orientation = PageStack.Orientation.fromOsValue(in.readInt());
            final float scrollPosition = in.readFloat();
            pageIndiciesToScrollPosition.put(PageIndex.of(pageIndex, orientation), scrollPosition);
        }
    }

    public PageStates(final String issueId) {
        // The map returned by the database replaces the empty field initializer.
        this.pageIndiciesToScrollPosition = EntitlementDatabase.getInstance().getPageStates(issueId);
    }

    public Float getScrollPosition(final PageIndex pageIndex, final int colspanStackIndex) {
        final Float scrollPosition = this.pageIndiciesToScrollPosition.get(pageIndex);
        // Example: with no entry for (3, o) and colspanStackIndex 1, this returns the value for
        // (1, o.opposite()), or null; -1 disables the fallback.
        return (scrollPosition == null && colspanStackIndex != -1) ?
                this.pageIndiciesToScrollPosition.get(PageIndex.of(colspanStackIndex, pageIndex.getOrientation().opposite()))
                : scrollPosition;
    }

    public void setScrollPosition(final PageIndex pageIndex, final int stackIndex, final float scrollPosition) {
        // Dropping the opposite-orientation entry stops a later getScrollPosition fallback from
        // returning that outdated value.
        if (stackIndex != -1) {
            this.pageIndiciesToScrollPosition.remove(PageIndex.of(stackIndex, pageIndex.getOrientation().opposite()));
        }
        this.pageIndiciesToScrollPosition.put(pageIndex, scrollPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The entry count goes first so the reader knows how many triples follow; orientation is
        // stored as its OS value and restored with fromOsValue.
        dest.writeInt(pageIndiciesToScrollPosition.size());
        for (Map.Entry<PageIndex, Float> entry : pageIndiciesToScrollPosition.entrySet()) {
            dest.writeInt(entry.getKey().getIndex());
            dest.writeInt(entry.getKey().getOrientation().osVal);
            dest.writeFloat(entry.getValue());
        }
    }

    public static final Parcelable.Creator<PageStates> CREATOR = new Parcelable.Creator<PageStates>() {
        @Override
        public PageStates createFromParcel(final Parcel source) {
            return new PageStates(source);
        }

        @Override
        public PageStates[] newArray(final int size) {
            return new PageStates[size];
        }
    };
}
