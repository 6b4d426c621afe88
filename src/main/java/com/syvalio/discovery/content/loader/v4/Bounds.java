/*
 * Adds a position to Size; toRect gives edges, so x 10 with width 30 yields right 40.
 */
package com.syvalio.discovery.content.loader.v4;

import android.graphics.Rect;

public class Bounds extends Size {
    public int x;
    public int y;

    @Override
    public final Rect toRect() {
        return new Rect(this.x, this.y, this.x + this.width, this.y + this.height);
    }
}
