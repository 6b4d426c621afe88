/*
 * Plain width and height pair that converts to an Android Rect anchored at the origin.
 */
package com.syvalio.discovery.content.loader.v4;

import android.graphics.Rect;
import android.util.Pair;

public class Size
{
    public int width;
    public int height;

    private static Size fromPair(Pair<Integer, Integer> pair)
    {
        Size size = new Size();
        size.width = pair.first;
        size.height = pair.second;
        return size;
    }

    public Rect toRect()
    {
        // E.g. width 300 and height 200 give Rect(0, 0, 300, 200).
        return new Rect(0, 0, width, height);
    }

}
