/*
 * Strategy for applying an orientation to the reader activity's page controller and to its
 * magazine model.
 */
package com.syvalio.discovery.activity.reader.policy;

import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.reader.PageController;

interface OrientationMixin {
    void applyOrientation(NIMReader activity, PageController pageController);
}
