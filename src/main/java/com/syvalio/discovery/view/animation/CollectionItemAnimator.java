package com.syvalio.discovery.view.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Fades items in with a grid stagger and hides items at once on the a(...) paths.
 */
public class CollectionItemAnimator extends FeedItemAnimator {

    private boolean reverseOrder;
    private GridLayoutManager gridLayoutManager;

    public CollectionItemAnimator(boolean reverseOrder, GridLayoutManager gridLayoutManager) {
        this.reverseOrder = reverseOrder;
        this.gridLayoutManager = gridLayoutManager;
    }

    @Override
    public final boolean b(final RecyclerView.ViewHolder holder) {
        holder.itemView.setVisibility(View.VISIBLE);
        final int delay;
        if (reverseOrder) {
            // With reverseOrder the index is shifted down by one before row and column are taken.
            delay = holder.c() - 1;
        } else {
            delay = holder.c();
        }
        int spanNumber = gridLayoutManager.b;
        // gridLayoutManager.b must not be 0. Example with b = 3 and index 7: row 2, column 1, so
        // 2*50 + 1*100 + 300 = 500 ms before the 400 ms fade.
        int rowPosition = delay/spanNumber;
        int columnPosition = delay % spanNumber;
        long rowDelay = rowPosition * 50;
        long columnDelay = columnPosition * 100;
        long delayMillis = rowDelay + columnDelay;
        long clipDuration = 300;
        delayMillis += clipDuration;
        // Starting at 0 keeps the item hidden during the start delay.
        holder.itemView.setAlpha(0f);
        holder.itemView.animate().alpha(1f).setDuration(400).setInterpolator(new AccelerateInterpolator()).setStartDelay(delayMillis).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                f(holder);
            }
        }).start();
        return false;
    }

    @Override
    public final boolean b(RecyclerView.ViewHolder holder, ItemHolderInfo info, ItemHolderInfo info1) {
        holder.itemView.setVisibility(View.VISIBLE);
        return super.b(holder, info, info1);
    }

    @Override
    public final boolean a(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
        return false;
    }

    @Override
    public final boolean a(RecyclerView.ViewHolder holder) {
        holder.itemView.setVisibility(View.GONE);
        f(holder);
        return false;
    }

    @Override
    public final boolean a(RecyclerView.ViewHolder holder, ItemHolderInfo info, ItemHolderInfo info1) {
        holder.itemView.setVisibility(View.GONE);
        f(holder);
        return false;
    }
}
