/*
 * Item animator for a grid that fades each added item in after a delay taken from its row and
 * column, so items appear in a staggered order. Changes, removals and disappearances are not
 * animated: views are hidden where needed and the holders are reported finished at once. The grid
 * layout manager supplies the span count used to split positions into rows and columns.
 */
package com.syvalio.discovery.view.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class CollectionItemAnimator extends FeedItemAnimator {

    /**
     * When true, layout positions are shifted down by one before the delay is computed, so
     * position 1 gets the delay of position 0.
     */
    private boolean reverseOrder;
    private GridLayoutManager gridLayoutManager;

    public CollectionItemAnimator(boolean reverseOrder, GridLayoutManager gridLayoutManager) {
        this.reverseOrder = reverseOrder;
        this.gridLayoutManager = gridLayoutManager;
    }

    @Override
    public final boolean animateAdd(final RecyclerView.ViewHolder holder) {
        holder.itemView.setVisibility(View.VISIBLE);
        final int delay;
        if (reverseOrder) {
            // With reverseOrder, position 0 gives -1, which Java division and remainder turn into
            // row 0, column -1, for a delay of 300 - 100 = 200 ms.
            delay = holder.getLayoutPosition() - 1;
        } else {
            delay = holder.getLayoutPosition();
        }
        int spanNumber = gridLayoutManager.getSpanCount();
        // gridLayoutManager.getSpanCount() must not be 0. Example with 3 spans and index 7: row 2, column 1, so
        // 2*50 + 1*100 + 300 = 500 ms before the 400 ms fade.
        int rowPosition = delay/spanNumber;
        int columnPosition = delay % spanNumber;
        long rowDelay = rowPosition * 50;
        long columnDelay = columnPosition * 100;
        long delayMillis = rowDelay + columnDelay;
        long clipDuration = 300;
        delayMillis += clipDuration;
        // Alpha starts at 0 so the item stays hidden during its start delay, and the listener
        // reports the holder finished when the fade ends. Returning false tells RecyclerView that
        // nothing is pending for runPendingAnimations.
        holder.itemView.setAlpha(0f);
        holder.itemView.animate().alpha(1f).setDuration(400).setInterpolator(new AccelerateInterpolator()).setStartDelay(delayMillis).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dispatchAnimationFinished(holder);
            }
        }).start();
        return false;
    }

    @Override
    public final boolean animateAppearance(RecyclerView.ViewHolder holder, ItemHolderInfo info, ItemHolderInfo info1) {
        holder.itemView.setVisibility(View.VISIBLE);
        return super.animateAppearance(holder, info, info1);
    }

    @Override
    public final boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(oldHolder);
        if (newHolder != oldHolder) {
            dispatchAnimationFinished(newHolder);
        }
        return false;
    }

    @Override
    public final boolean animateRemove(RecyclerView.ViewHolder holder) {
        holder.itemView.setVisibility(View.GONE);
        dispatchAnimationFinished(holder);
        return false;
    }

    @Override
    public final boolean animateDisappearance(RecyclerView.ViewHolder holder, ItemHolderInfo info, ItemHolderInfo info1) {
        holder.itemView.setVisibility(View.GONE);
        dispatchAnimationFinished(holder);
        return false;
    }
}
