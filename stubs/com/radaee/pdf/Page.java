// Stand-in for the Radaee PDF SDK's Page (com.radaee.pdf is a vendor SDK no registry serves):
// rendering paints the page's area, mapped through the matrix, plain white; no content is drawn.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class Page {
    private final float width;
    private final float height;

    Page(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public boolean RenderToBmp(Bitmap bitmap, Matrix mat) {
        RectF area = new RectF(0, 0, width, height);
        mat.matrix.mapRect(area);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(area, paint);
        return true;
    }

    public void Close() {
    }
}
