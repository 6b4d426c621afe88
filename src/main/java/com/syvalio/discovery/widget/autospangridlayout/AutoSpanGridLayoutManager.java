/*
 * Grid layout manager that derives its span count from a minimum column width. The constructor
 * stores the width, defaulting to 48dp when it is not positive, and the first layout pass with a
 * nonzero size divides the available space by it. The dirty flag is cleared after that pass and
 * nothing sets it again, so later layouts keep that span count.
 */
package com.syvalio.discovery.widget.autospangridlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

import com.syvalio.discovery.widget.FixedGridLayoutManager;

/**
 * 根据最小列宽自动计算列数的网格布局
 *
 */

public class AutoSpanGridLayoutManager extends FixedGridLayoutManager {
    private int columnWidth;
    private boolean spanCountDirty = true;

    public AutoSpanGridLayoutManager(Context context, int minColumnWidth) {
        super(context, 1);
        if (minColumnWidth <= 0) {
            minColumnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        }
        if (minColumnWidth > 0 && minColumnWidth != columnWidth) {
            columnWidth = minColumnWidth;
            spanCountDirty = true;
        }
    }


    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        // Skipped until the view has a size, so the span count is not computed from a zero width.
        if (spanCountDirty && columnWidth > 0 && width > 0 && height > 0) {
            final int totalSpace;
            // When the orientation is VERTICAL, columns divide the width minus horizontal padding; otherwise
            // they divide the height minus vertical padding.
            if (this.getOrientation() == VERTICAL) {
                totalSpace = width - getPaddingRight() - getPaddingLeft();
            } else {
                totalSpace = height - getPaddingTop() - getPaddingBottom();
            }
            // Integer division rounds down so each column is at least columnWidth wide, e.g. 1040
            // px of space with 300 px columns gives 3 spans; space narrower than one column still
            // gets 1.
            int spanCount = Math.max(1, totalSpace / columnWidth);
            setSpanCount(spanCount);
            spanCountDirty = false;
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public final boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
