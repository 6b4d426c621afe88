/*
 * Wraps a ListView and draws a pinned section header over it that follows the first visible
 * section. The inner list does all row work, while its scroll listener asks the adapter for a new
 * header when the section changes and lays it at the top, shifting it up while the next section's
 * header row pushes into it. The outer view proxies the list's scroll metrics and shows the
 * scrollbar itself. A requested selection waits in pendingSelection until the header has a
 * measured height, because that height is the scroll offset.
 */
package com.syvalio.discovery.widget.pinnedheaderlistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

/**
 * view that manage section list view with pinned header behaviour. It inflates list view with corresponding
 * attribute (highly important to enable scrollbars) from XML and adds header view on the top.
 * it mimics ListView API as much as possible.
 *
 */
public class PinnedHeaderListView extends ViewGroup {
    /**
     * The list holding all rows; it is child 0 and gets the same attributes and style as this
     * view.
     */
    private final ChildListView listView;
    /**
     * The pinned header now shown, added as child 1 over the list; null until the adapter first
     * supplies one.
     */
    private View headerView;
    private PinnedSectionedHeaderAdapter sectionAdapter;

    private int measureMode;
    /**
     * Type and section of the current header, -1 until the first header; updateHeader compares
     * them to decide whether to rebuild or reuse the view.
     */
    private int headerViewType = -1;
    private int headerSection = -1;
    /**
     * Position to select once the header has a height, or -1 for none; applied by setAdapter or
     * onLayout.
     */
    private int pendingSelection = -1;

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if ((sectionAdapter == null) || (sectionAdapter.getCount() == 0)) {
                return;
            }

            // The inner list's scrollbar is disabled, so this view wakes its own on each scroll.
            awakenScrollBars();
            if (!sectionAdapter.hasPinnedHeaders()) {
                return;
            }

            // At the very top with the first row unscrolled, the section's own header row is fully
            // visible, so the pinned copy is hidden.
            if (firstVisibleItem == 0 && listView.getChildCount() > 0 && listView.getChildAt(0).getTop() >= 0 && headerView != null) {
                headerView.setVisibility(INVISIBLE);
            } else {
                // find the section we are actually looking at
                updateHeader(firstVisibleItem);

                // find if any other header view is peeking from below and squeeze if more "space" is available
                int top = 0;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    final int position = firstVisibleItem + i;
                    View childView = listView.getChildAt(i);

                    // break on first element below header view
                    if (childView.getTop() > headerView.getMeasuredHeight()) {
                        break;
                    }

                    // A header row within the pinned header's height pushes it up, e.g. with a 40
                    // px header and the next header row at 25 px, top becomes -15 and the pinned
                    // header spans -15 to 25; a header row at 0 or above leaves top at 0.
                    if (sectionAdapter.isHeaderPosition(position)) {
                        int bottom = childView.getTop();
                        if (bottom > 0) {
                            top = bottom - headerView.getMeasuredHeight();
                        }
                    }
                }

                headerView.setVisibility(VISIBLE);
                // Placed here rather than in onLayout, so the header's position follows each
                // scroll.
                headerView.layout(0, top, getMeasuredWidth(), top + headerView.getMeasuredHeight());
            }
        }
    };

    /**
     * Reports a click on the pinned header as a header click for headerSection, through the list's
     * listener cast to this class's OnItemClickListener.
     */
    private final OnClickListener headerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            OnItemClickListener onItemClickListener = ((OnItemClickListener)listView.getOnItemClickListener());
            if (headerView != null) {
                onItemClickListener.onSectionHeaderClick(listView, headerSection);
            }
        }
    };

    public PinnedHeaderListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderListView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PinnedHeaderListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        setScrollbarFadingEnabled(true);
        // Drawing stays on because this view renders the scrollbar that the inner list has turned
        // off.
        setWillNotDraw(false);
        listView = new ChildListView(context, attributeSet, defStyle);
        listView.setVerticalScrollBarEnabled(false);
        addView(listView);

        listView.setOnScrollListener(scrollListener);
    }

    /**
     * Sets adapter for this view.
     *
     * @param adapter the sectioned adapter
     */
    public void setAdapter(PinnedSectionedHeaderAdapter adapter) {
        // The old header came from the old adapter, so it is removed before the new adapter builds
        // one.
        if (this.headerView != null) {
            removeView(this.headerView);
            this.headerView = null;
        }
        this.sectionAdapter = adapter;
        this.listView.setAdapter(adapter);
        if ((adapter != null) && adapter.hasPinnedHeaders()) {
            if (pendingSelection == -1) {
                if ((adapter.getCount() > 0)) {
                    updateHeader(0);
                }
            } else {
                if (pendingSelection < adapter.getCount()) {
                    updateHeader(pendingSelection);
                    // A zero measured width means this view has not been measured yet; the
                    // selection then stays pending for onLayout.
                    if (headerView.getMeasuredWidth() > 0) {
                        listView.setSelectionFromTop(pendingSelection, headerView.getMeasuredHeight());
                        pendingSelection = -1;
                    }
                }
            }
        }
    }

    /**
     * Returns current adapter for the list view.
     *
     * @return the adapter of the inner list view
     */
    public PinnedSectionedHeaderAdapter getAdapter() {
        return (PinnedSectionedHeaderAdapter)listView.getAdapter();
    }

    public void setChoiceMode(int choiceMode) {
        listView.setChoiceMode(choiceMode);
    }

    @SuppressLint("WrongConstant")
    private void updateHeader(int firstVisibleItem) {
        final int section = sectionAdapter.getSectionForPosition(firstVisibleItem);
        if (section != headerSection || headerView == null) {
            // The type is fixed at 0, so once a header exists it is always offered to the adapter
            // for reuse.
            int sectionHeaderType = 0;
            View recycledHeaderView = (headerViewType == sectionHeaderType) ? headerView : null;

            View header = sectionAdapter.getHeaderView(section, recycledHeaderView, this);
            // A different view replaces the old one at index 1 above the list, added in layout so
            // no new layout pass is requested.
            if (header != headerView) {
                header.setOnClickListener(headerClickListener);
                if (headerView != null) {
                    this.removeViewInLayout(headerView);
                }
                headerView = header;
                this.addViewInLayout(headerView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The header takes this view's width and last width mode, with unbounded height so it
            // reports its natural height.
            int widthSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), measureMode);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            header.measure(widthSpec, heightSpec);
            headerSection = section;
            headerViewType = sectionHeaderType;
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        // Before Lollipop the call is dropped, so this view itself does not scroll there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.scrollBy(x, y);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // assign same measure spec as set by parent (most likely)
        listView.measure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // we give header unlimited view space to figure out how height it actually needs to be
            int unlimitedheightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            headerView.measure(widthMeasureSpec, unlimitedheightSpec);
        }
        measureMode = MeasureSpec.getMode(widthMeasureSpec);
        // The size comes from the list alone because the header overlays it.
        setMeasuredDimension(listView.getMeasuredWidth(), listView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // everything due to simple convention as used by most list views
        listView.layout(0, 0, r - l, b - t);
        // A selection set before the header had a height is applied here, offset by the header
        // height so the row lands just below it.
        if (headerView != null && pendingSelection != -1) {
            listView.setSelectionFromTop(pendingSelection, headerView.getMeasuredHeight());
            pendingSelection = -1;
        }
    }

    // simple proxy methods to ChildListView below

    @Override
    protected int computeVerticalScrollExtent() {
        return listView.computeVerticalScrollExtent();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return listView.computeVerticalScrollOffset();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return listView.computeVerticalScrollRange();
    }

    /**
     * With pinned headers and no header yet, the position is stored and a header built for it so
     * its height can offset the scroll; onLayout applies the stored position again once laid out.
     */
    public void setSelection(int position) {
        if ((sectionAdapter != null) && sectionAdapter.hasPinnedHeaders()) {
            if (headerView == null) {
                this.pendingSelection = position;
                updateHeader(position);
            }
            if (position < listView.getAdapter().getCount()) {
                listView.setItemChecked(position, true);
            }
            listView.setSelectionFromTop(position, headerView.getMeasuredHeight());
        } else {
            if (position < listView.getAdapter().getCount()) {
                listView.setItemChecked(position, true);
            }
            listView.setSelection(position);
        }
    }

    /**
     * Redeclares the protected scroll metric methods in this package so the enclosing view may
     * call them on the inner list.
     */
    private static class ChildListView extends ListView {
        public ChildListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected int computeVerticalScrollExtent() {
            return super.computeVerticalScrollExtent();
        }

        @Override
        protected int computeVerticalScrollOffset() {
            return super.computeVerticalScrollOffset();
        }

        @Override
        protected int computeVerticalScrollRange() {
            return super.computeVerticalScrollRange();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Turns a flat list position into a section and an in-section position, unwrapping the adapter
     * when the list wraps it for its own header or footer views.
     */
    public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            SectionedBaseAdapter adapter;
            if (adapterView.getAdapter() instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter wrappedAdapter = (HeaderViewListAdapter) adapterView.getAdapter();
                adapter = (SectionedBaseAdapter) wrappedAdapter.getWrappedAdapter();
            } else {
                adapter = (SectionedBaseAdapter) adapterView.getAdapter();
            }

            int section = adapter.getSectionForPosition(position);
            int positionInSection = adapter.getPositionInSection(position);

            // check if position is a header, if so -1 will be returned
            if (positionInSection == -1) {
                onSectionHeaderClick(adapterView, section);
            } else {
                onSectionItemClick(adapterView, section, positionInSection);
            }
        }

        public abstract void onSectionHeaderClick(AdapterView<?> adapterView, int section);

        public abstract void onSectionItemClick(AdapterView<?> adapterView, int section, int position);
    }

    /**
     * header adapter required by pinned section header adapter.
     *
     */
    public static abstract class PinnedSectionedHeaderAdapter extends BaseAdapter {
        /**
         * Contract the pinned view relies on: which flat positions are header rows, which section
         * a position falls in, and a header view per section, reusing convertView when possible.
         */
        public abstract boolean isHeaderPosition(int position);
        public abstract int getSectionForPosition(int position);
        public abstract View getHeaderView(int section, View convertView, ViewGroup parent);
        public abstract boolean hasPinnedHeaders();
    }
}
