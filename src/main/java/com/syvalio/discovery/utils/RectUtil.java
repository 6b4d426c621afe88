/*
 * Scales a rectangle's edges in place.
 */
package com.syvalio.discovery.utils;

import android.graphics.Rect;

public class RectUtil {
    /**
     * Each edge is rounded on its own, so left 3 and right 6 at scale 1.5 become 5 and 9, a width
     * of 4 rather than 4.5.
     */
    public static void scaleRect(Rect rect, float scale) {
        rect.left = Math.round(rect.left * scale);
        rect.top = Math.round(rect.top * scale);
        rect.bottom = Math.round(rect.bottom * scale);
        rect.right = Math.round(rect.right * scale);
    }
}
