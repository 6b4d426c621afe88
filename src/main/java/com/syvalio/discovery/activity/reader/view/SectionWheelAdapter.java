/*
 * Supplies the labels of a section wheel from a magazine's index entries. setMagazine filters the
 * index, dropping locked articles and articles whose description matches the last kept article's,
 * then sorts the rest by page, stores them in entries and signals a change. getCount, getItem and
 * getView all read that stored list. Change notifications can be held back with
 * setNotifyEnabled(false); they collapse into one pending notification that is sent when
 * notifications are enabled again.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvalio.discovery.R;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SectionWheelAdapter extends BaseAdapter {
    MagazineModel magazine;
    List<? extends MagazineModel.IndexEntry> entries;
    int selectedPosition = -1;

    /**
     * Gates notifyDataSetChanged; notifyPending records that a change was held back while this was
     * false.
     */
    protected boolean notifyEnabled = true;
    protected boolean notifyPending = false;

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    /**
     * Only reachable through the public constructor, so every instance has had setMagazine run and
     * entries is non-null before getCount is called.
     */
    private SectionWheelAdapter() {}

    /**
     * The magazine must be non-null, because setMagazine calls magazine.getIndexEntries() straight
     * away.
     */
    public SectionWheelAdapter(MagazineModel magazine) {
        this();
        setMagazine(magazine);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    /**
     * Out-of-range positions give null rather than an exception; getView checks for that null.
     */
    private MagazineModel.IndexEntry getEntry(int position) {
        if (position < 0 || position >= entries.size()) {
            return null;
        } else {
            return entries.get(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SectionWheelLabel view;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The root of section_wheel_label must be a SectionWheelLabel or this cast throws
            // ClassCastException; recycled convertViews are cast the same way.
            view = (SectionWheelLabel) inflater.inflate(R.layout.section_wheel_label, parent, false);
        } else {
            view = (SectionWheelLabel) convertView;
        }


        MagazineModel.IndexEntry entry = getEntry(position);
        if (entry == null) {
            view.setText("CAN'T HAPPEN");
        } else {
            String description;
            // The label shows an article's description when it has one, and the entry title
            // otherwise, including for any entry that is not an Article.
            if (!(entry instanceof Article) || ((Article) entry).description == null) {
                description = entry.getTitle();
            } else {
                description = ((Article) entry).description;
            }
            view.setText(description);
        }

        // Example with 3 entries: position 0 has no left nub, position 2 has no right nub, and
        // position 1 has both. A single entry has neither.
        boolean leftArcVisible = position != 0;
        boolean rightArcVisible = position != entries.size() - 1;
        view.leftArcVisible = leftArcVisible;
        view.rightArcVisible = rightArcVisible;

        return view;
    }

    public final void setMagazine(MagazineModel magazine) {
        this.magazine = magazine;

        List<MagazineModel.IndexEntry> indexes = new ArrayList<MagazineModel.IndexEntry>(magazine
                .getIndexEntries().size());

        // The index is filtered before use:
        // 1. Locked articles are skipped.
        // 2. An unlocked article whose description equals the previously kept
        // article's description is skipped.
        MagazineModel.IndexEntry prev = new Article();
        // prev advances only when an article is kept, and non-articles are kept without touching
        // it. Descriptions A, A, B, A therefore keep the first A, B and the last A. A,
        // non-article, A keeps only the first A.
        for (int i = 0; i < magazine.getIndexEntries().size(); i++) {
            MagazineModel.IndexEntry item = magazine.getIndexEntries().get(i);
            if (item instanceof Article) {
                Article articleItem = (Article) item;
                if ((!articleItem.locked)
                        && (articleItem.description != null)
                        && (!articleItem.description.equals(((Article) prev).description))) {
                    indexes.add(item);
                    prev = item;
                } else if (!articleItem.locked && articleItem.description == null) {
                    indexes.add(item);
                    prev = item;
                }
            } else {
                indexes.add(item);
            }
        }

        // And finally, sort by page order. Entries may have no page, in which
        // case the fallback pages are compared.
        Collections.sort(indexes, new Comparator<MagazineModel.IndexEntry>() {
            // Example: start pages 5 and null sort the page-5 entry first (-1). Two null start
            // pages fall back to the end pages. Collections.sort is stable, so ties keep their
            // filtered order.
            @Override
            public int compare(MagazineModel.IndexEntry lhs, MagazineModel.IndexEntry rhs) {
                PageIndex pageIndex1 = lhs.getStartIndex();
                PageIndex pageIndex2 = rhs.getStartIndex();

                // Fallback pages are used only when both entries lack a page. If just one lacks
                // it, that entry sorts after the other.
                if (pageIndex1 == null && pageIndex2 == null) {
                    pageIndex1 = lhs.getEndIndex();
                    pageIndex2 = rhs.getEndIndex();
                }

                if (pageIndex1 == null && pageIndex2 == null)
                    return 0;
                else if (pageIndex1 == null)
                    return 1;
                else if (pageIndex2 == null)
                    return -1;
                return Integer.valueOf(pageIndex1.getIndex()).compareTo(pageIndex2.getIndex());
            }
        });


        // The list is replaced whole, so positions and the ids from getItemId are renumbered on
        // every setMagazine call.
        this.entries = indexes;

        this.notifyDataSetChanged();
    }

    /**
     * Disabling has no immediate effect. Re-enabling sends a single notification if any change
     * arrived while disabled.
     */
    public final synchronized void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
        if (notifyEnabled && notifyPending) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (notifyEnabled) {
            super.notifyDataSetChanged();
            notifyPending = false;
        } else {
            notifyPending = true;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
