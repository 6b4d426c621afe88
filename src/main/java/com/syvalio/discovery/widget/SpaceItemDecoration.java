/*
 * Gives each RecyclerView item fixed right and bottom spacing; with includeEdge false, the last
 * item in the adapter gets no right spacing.
 */
package com.syvalio.discovery.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * GridLayoutManager网格间距适配器
 */

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpace;
    private final int verticalSpace;
    private boolean includeEdge;

    public SpaceItemDecoration(int horizontalSpace, int verticalSpace, boolean includeEdge) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
        this.includeEdge = includeEdge;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = horizontalSpace;
        outRect.bottom = verticalSpace;
        // Only the last adapter position is checked, not the last item of each row, so in a
        // multi-span grid other rows keep their right space.
        if (!includeEdge) {
            if (parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.right = 0;
            }
        }
    }
}
