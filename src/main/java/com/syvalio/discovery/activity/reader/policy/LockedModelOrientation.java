/*
 * Orientation strategy that honours the model's requested orientation when it is a sensor
 * landscape or sensor portrait value, and also requests that value on the activity. Any other
 * value makes it follow the current configuration orientation. The resolved orientation is applied
 * to the page controller and then to the model.
 */
package com.syvalio.discovery.activity.reader.policy;

import android.content.pm.ActivityInfo;

import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageStack;

@SuppressWarnings("unused")
public class LockedModelOrientation implements OrientationMixin {
    @Override
    public final void applyOrientation(NIMReader activity, PageController pageController) {
        PageStack.Orientation orientation;
        MagazineModel magazine = pageController.getMagazine();
        int legacyOrientation = magazine.getRequestedOrientation();

        switch (legacyOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                orientation = PageStack.Orientation.fromLegacyValue(legacyOrientation);
                activity.setRequestedOrientation(legacyOrientation);
                break;
            // Any other requested value falls back to the device's current orientation and leaves
            // the activity's requested orientation unchanged.
            default:
                int osOrientation = activity.getResources().getConfiguration().orientation;
                orientation = PageStack.Orientation.fromOsValue(osOrientation);
        }

        pageController.setOrientation(orientation);
        magazine.setOrientation(orientation);
    }

    @Override
    public String toString() {
        return "model locked";
    }
}
