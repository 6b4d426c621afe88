/*
 * Reads the app theme color from resources.
 */
package com.syvalio.discovery.utils;

import com.syvalio.discovery.R;
import android.os.Build;

import com.syvalio.discovery.NimApplication;

public class ResourceUtil {
    public static int getThemeColor() {
        // Context.getColor exists only from API 23, so earlier releases go through
        // Resources.getColor.
        if (Build.VERSION.SDK_INT < 23) {
            return NimApplication.getInstance().getResources().getColor(R.color.theme_color);
        }
        return NimApplication.getInstance().getColor(R.color.theme_color);
    }
}
