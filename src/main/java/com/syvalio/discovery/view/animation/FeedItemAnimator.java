package com.syvalio.discovery.view.animation;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Every subclass inherits canReuseUpdatedViewHolder returning true for any holder.
 */
public abstract class FeedItemAnimator extends DefaultItemAnimator {
    @Override
    public final boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder holder) {
        return true;
    }
}
