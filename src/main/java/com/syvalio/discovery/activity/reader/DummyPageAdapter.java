/*
 * Pager adapter with exactly one page, a tinted loading spinner; it keeps no state, so destroyItem
 * has nothing to release.
 */
package com.syvalio.discovery.activity.reader;

import android.graphics.PorterDuff;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syvalio.discovery.R;

public class DummyPageAdapter extends PagerAdapter {
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // The two-argument inflate attaches the layout to the container and returns the container,
        // so the spinner lookup searches the whole container.
        View inflate = LayoutInflater.from(container.getContext()).inflate(R.layout.issue_loading, container);
        ProgressBar progressBar = (ProgressBar) inflate.findViewById(R.id.loading);
        progressBar.getIndeterminateDrawable().setColorFilter(container.getResources().getColor(R.color.issue_progress_bar_spinner), PorterDuff.Mode.SRC_ATOP);
        return inflate;
    }

    /**
     * Returns true for any pair, since only the one loading page exists.
     */
    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return true;
    }

    @Override
    public final int getCount() {
        return 1;
    }
}
