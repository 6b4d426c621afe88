/*
 * A GridLayoutManager built from a context and span count that always reports predictive item
 * animations as unsupported, so RecyclerView skips them.
 */
package com.syvalio.discovery.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * GridLayoutManager whose supportsPredictiveItemAnimations() override always returns false.
 */
public class FixedGridLayoutManager extends GridLayoutManager {

    public FixedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
