/*
 * Base for the two-page spread policies. It fixes the orientation to portrait, keeps the free
 * orientation mixin, and builds a DualPageFragmentAdapter, which receives the fragment manager and
 * the page controller but not the page factory.
 */
package com.syvalio.discovery.activity.reader.policy;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

import com.syvalio.discovery.activity.reader.DualPageFragmentAdapter;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.activity.reader.PageFactory;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageStack;

abstract class DualBoxedReaderPolicy extends BaselineReaderPolicy {
    DualBoxedReaderPolicy() {
        super(new FreeModelOrientation());
    }

    @Override
    public final PageStack.Orientation getOrientation(MagazineModel magazine) {
        // Ignores the model's own orientation, unlike the base class.
        return PageStack.Orientation.PORTRAIT;
    }

    @Override
    public final PagerAdapter createPagerAdapter(
            FragmentManager fragmentManager,
            PageController pageController,
            PageFactory pageFactory) {
        return new DualPageFragmentAdapter(fragmentManager, pageController);
    }
}
