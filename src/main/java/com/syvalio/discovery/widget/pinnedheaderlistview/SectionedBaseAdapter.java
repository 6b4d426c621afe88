/*
 * Maps sections, each a header row followed by its items, onto the flat positions a ListView uses.
 * Subclasses supply per-section counts, views and items; the final methods walk the sections in
 * order to translate positions. Section and total counts are cached until notifyDataSetChanged or
 * notifyDataSetInvalidated clears them. Without pinned headers the count comes from
 * getFlatItemCount and views get section -1.
 */
package com.syvalio.discovery.widget.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;

public abstract class SectionedBaseAdapter<T> extends PinnedHeaderListView.PinnedSectionedHeaderAdapter {
  /**
   * -1 marks a cache as unset.
   */
  private int cachedSectionCount = -1;
  private int cachedItemCount = -1;

  public void notifyDataSetChanged() {
    cachedItemCount = -1;
    cachedSectionCount = -1;
    super.notifyDataSetChanged();
  }

  public void notifyDataSetInvalidated() {
    cachedItemCount = -1;
    cachedSectionCount = -1;
    super.notifyDataSetInvalidated();
  }

  /**
   * With pinned headers each section adds one header row, e.g. sections of 3, 0 and 2 items give
   * 4+1+3 = 8.
   */
  public final int getCount() {
    if(cachedItemCount >= 0) {
      return cachedItemCount;
    }

    if (hasPinnedHeaders()) {
      int total = 0;
      for (int i = 0; i < getSectionCount(); i++) {
        total += getItemCountInSection(i) + 1; // Add an extra one for the header.
      }
      cachedItemCount = total;
      return total;
    }

    cachedItemCount = getFlatItemCount();
    return cachedItemCount;
  }

  public final T getItem(int position) {
    return getSectionItem(getSectionForPosition(position), getPositionInSection(position));
  }

  public final long getItemId(int position) {
    return getSectionItemId(getSectionForPosition(position), getPositionInSection(position));
  }

  public final View getView(int position, View convertView, ViewGroup parent) {
    if(hasPinnedHeaders()) {
      if (isHeaderPosition(position)) {
        return getHeaderView(getSectionForPosition(position), convertView, parent);
      } else {
        return getItemView(getSectionForPosition(position), getPositionInSection(position), convertView, parent);
      }
    }
    return getItemView(-1, position, convertView, parent);
  }

  public final int getViewTypeCount() {
    return 2;
  }

  public final int getItemViewType(int position) {
    // headers use view type 1, items view type 0
    if (isHeaderPosition(position)) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Returns the first section whose running end passes position; with sections of 3, 0 and 2 the
   * ends are 4, 5 and 8, so position 4 gives section 1 and positions from 8 on give 0.
   */
  public final int getSectionForPosition(int position) {
    int offset = 0;
    for (int i = 0; i < getSectionCount(); i++) {
      offset += getItemCountInSection(i) + 1;
      if (position < offset) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Header rows give -1 and items count from 0, e.g. position 6 lies in the section starting at 5
   * and gives 0; with no sections the position is returned unchanged.
   */
  public final int getPositionInSection(int position) {
    if (getSectionCount() == 0) {
      return position;
    }
    int start = 0;
    for (int i = 0; i < getSectionCount(); i++) {
      int end = start + getItemCountInSection(i) + 1;
      if (position >= start && position < end) {
        return position - start - 1;
      }
      start = end;
    }
    return 0;
  }

  /**
   * Header rows sit at each section's start offset, 0, 4 and 5 in the 3, 0, 2 example.
   */
  public final boolean isHeaderPosition(int position) {
    int offset = 0;
    for (int i = 0; i < getSectionCount(); i++) {
      if (position == offset) {
        return true;
      } else if (position < offset) {
        return false;
      }

      offset += getItemCountInSection(i) + 1;
    }
    return false;
  }

  public abstract int getItemCountInSection(int section);
  public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);
  public abstract T getSectionItem(int section, int position);
  public abstract long getSectionItemId(int section, int position);

  public abstract int computeSectionCount();

  /**
   * Item count used when the adapter has no pinned headers.
   */
  public abstract int getFlatItemCount();

  /**
   * computeSectionCount runs once per invalidation, though the position lookups call this on every
   * loop step.
   */
  private int getSectionCount() {
    if(cachedSectionCount >= 0) {
      return cachedSectionCount;
    }
    cachedSectionCount = computeSectionCount();
    return cachedSectionCount;
  }

}
