package com.syvalio.discovery.activity.reader.policy;

import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageStack;

/**
 * Use this if you want the magazine model to follow the device orientation
 * changes, and for reader to use these changes to drive page placement.
 */

public class FreeModelOrientation implements OrientationMixin {
    @Override
    public final void applyOrientation(NIMReader activity, PageController pageController) {
        MagazineModel magazine = pageController.getMagazine();
        int osOrientation = activity.getResources().getConfiguration().orientation;
        PageStack.Orientation osOrientation2 = PageStack.Orientation.fromOsValue(osOrientation);

        // The controller and the model get the same value, so page placement follows the device
        // configuration.
        pageController.setOrientation(osOrientation2);
        magazine.setOrientation(osOrientation2);
    }

    @Override
    public String toString() {
        return "free";
    }
}
