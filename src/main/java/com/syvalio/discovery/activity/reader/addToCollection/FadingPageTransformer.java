/*
 * Page transformer that sets each ViewPager page's alpha from its position, keeping the
 * PagerContainer it was created for.
 */
package com.syvalio.discovery.activity.reader.addToCollection;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.syvalio.discovery.utils.NimFloatUtil;

class FadingPageTransformer implements ViewPager.PageTransformer {
    final PagerContainer pagerContainer;

    FadingPageTransformer(PagerContainer pagerContainer) {
        this.pagerContainer = pagerContainer;
    }

    @Override
    public final void transformPage(View view, float position) {
        // Pages a full position or more away fade to 0.25 and the centred page is opaque. In
        // between, alpha falls linearly: position 0.75 gives 1 − 0.5 = 0.5.
        if (position <= -1.0f || position >= 1.0f) {
            view.setAlpha(0.25f);
        } else if (NimFloatUtil.approximatelyEqual(position, 0.0f)) {
            view.setAlpha(1.0f);
        } else {
            // Just inside the range, 0.9 gives 0.4 and 0.99 about 0.34, so alpha steps down to
            // 0.25 at a full position.
            view.setAlpha(1.0f - Math.abs(position) / 1.5f);
        }
    }
}
