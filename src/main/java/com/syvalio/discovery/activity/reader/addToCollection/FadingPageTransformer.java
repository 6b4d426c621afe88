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
    public final void transformPage(View view, float f) {
        // Pages a full position or more away fade to 0.25 and the centred page is opaque. In
        // between, alpha falls linearly: f = 0.75 gives 1 − 0.5 = 0.5.
        if (f <= -1.0f || f >= 1.0f) {
            view.setAlpha(0.25f);
        } else if (NimFloatUtil.approximatelyEqual(f, 0.0f)) {
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(1.0f - Math.abs(f) / 1.5f);
        }
    }
}
