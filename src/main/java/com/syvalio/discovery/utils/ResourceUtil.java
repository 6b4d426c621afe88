package com.syvalio.discovery.utils;

import android.os.Build;

import com.syvalio.discovery.NimApplication;

public class ResourceUtil {
    public static int getThemeColor() {
        // Context.getColor exists only from API 23; older versions go through Resources.
        if (Build.VERSION.SDK_INT < 23) {
            return NimApplication.getInstance().getResources().getColor(2131099748);
        }
        return NimApplication.getInstance().getColor(2131099748);
    }
}
