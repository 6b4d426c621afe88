/*
 * Reports a child's visible area correctly when the child is scaled or translated through its view
 * matrix, as when the zoom listener transforms it. The child's rect and offset are mapped into
 * this layout's coordinates and clipped to its bounds, and the walk up the hierarchy continues
 * from the parent.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomableContainerFrameLayout extends FrameLayout {

    public ZoomableContainerFrameLayout(Context context) {
        super(context);
    }

    public ZoomableContainerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableContainerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean getChildVisibleRect(View child, Rect r, Point offset) {
        RectF rectF = new RectF();
        rectF.set(r);
        Matrix matrix = child.getMatrix();
        // The child's transform is applied first, so a child scaled 2x reports a rect twice as
        // large in this layout's space.
        if (!matrix.isIdentity()) {
            matrix.mapRect(rectF);
        }
        int offsetX = child.getLeft() - getScrollX();
        int offsetY = child.getTop() - getScrollY();
        rectF.offset(offsetX, offsetY);
        if (offset != null) {
            if (!matrix.isIdentity()) {
                // The offset point goes through the same matrix and is rounded to the nearest
                // pixel by adding 0.5 before truncation.
                float[] points = {offset.x, offset.y};
                child.getMatrix().mapPoints(points);
                offset.x = (int) (points[0] + 0.5f);
                offset.y = (int) (points[1] + 0.5f);
            }
            offset.x += offsetX;
            offset.y += offsetY;
        }
        // The rect is clipped to this layout's own size; a child lying wholly outside it returns
        // false.
        if (rectF.intersect(0, 0,
                getRight() - getLeft(),
                getBottom() - getTop())) {
            if (getParent() == null) {
                return true;
            } else {
                // The clipped rect is rounded back into r before the parent continues clipping it
                // in its own coordinates.
                r.set((int) (rectF.left + 0.5f),
                        (int) (rectF.top + 0.5f),
                        (int) (rectF.right + 0.5f),
                        (int) (rectF.bottom + 0.5f));
                return getParent().getChildVisibleRect(this, r, offset);
            }
        }
        return false;
    }

}
