/*
 * Computes the pixel sizes available for content in portrait and landscape once, when the class
 * loads, then hands them out by orientation. The static initializer reads the current display size
 * and subtracts the status bar. When the device has neither a permanent menu key nor a hardware
 * back key, it uses the navigation-bar dimensions to turn the measured orientation into the other
 * one. The returned Size objects are shared static instances, so a caller that changes one changes
 * every later result.
 */
package com.syvalio.discovery.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.content.loader.v4.Size;
import com.syvalio.discovery.content.model.PageStack;

/**
 * Exposes the display sizes available for rendering.
 *
 */
public class DisplayUtil
{
    private static final Size portraitSize = new Size();
    private static final Size landscapeSize = new Size();

    static
    {
    /*
     * The following initializes the values of the two static variables.
     */
        Context context = NimApplication.getInstance();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int statusBarSize = 0;
        // Looks up the platform dimension by name; 0 means the resource is absent, and the status
        // bar is then counted as 0 pixels.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0)
        {
            statusBarSize = context.getResources().getDimensionPixelSize(resourceId);
        }

        int bottomBarSize = 0;
        int sideBarSize = 0;
        // Check at runtime if there are hardware menu/back buttons, not OS version
        if (!ViewConfiguration.get(context).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK))
        {
            // Large or bigger screens use the landscape navigation-bar height for the side
            // dimension; others use the navigation-bar width. Either falls back to the bottom
            // height when missing.
            boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

            resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            int resourceId2 = context.getResources().getIdentifier(isTablet ? "navigation_bar_height_landscape" : "navigation_bar_width", "dimen", "android");

            if (resourceId > 0)
            {
                bottomBarSize = context.getResources().getDimensionPixelSize(resourceId);
            }
            sideBarSize = resourceId2 > 0 ? context.getResources().getDimensionPixelSize(resourceId2) : bottomBarSize;
        }

        Point size = new Point();

        windowManager.getDefaultDisplay().getSize(size);

        // Example: a portrait reading of 1080x1920 with status 63, bottom 126 and side 126 gives
        // portrait 1080x1857 and landscape 2046x891. The landscape width gets the bottom bar back,
        // and its height loses both the status and the side bar.
        if (size.y > size.x)
        {
            portraitSize.width = size.x;
            portraitSize.height = size.y - statusBarSize;

            landscapeSize.width = size.y + bottomBarSize;
            landscapeSize.height = size.x - statusBarSize - sideBarSize;
        }
        else
        {
            portraitSize.width = size.y + sideBarSize;
            portraitSize.height = size.x - statusBarSize - bottomBarSize;
            landscapeSize.width = size.x;
            landscapeSize.height = size.y - statusBarSize;
        }

    }

    public static Size getSize(PageStack.Orientation orientation)
    {
        if (orientation == PageStack.Orientation.LANDSCAPE)
        {
            return landscapeSize;
        }
        else
        {
            return portraitSize;
        }
    }

    /**
     * Takes a Configuration orientation constant; any value but landscape, undefined included,
     * gets the portrait size.
     */
    public static Size getSizeForRotation(int orientation)
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            return landscapeSize;
        }
        else
        {
            return portraitSize;
        }
    }

    /**
     * Measured on every call from the given context, unlike the cached sizes above.
     */
    public static int getDisplayWidth(Context context)
    {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size.x;
    }
}
