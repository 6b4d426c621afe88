/*
 * Scales its drawable to cover the whole view and anchors it at the top-left corner, so any
 * overflow is cut from the right or bottom edge. The constructors force ScaleType.MATRIX, the only
 * mode in which ImageView uses the image matrix, and setFrame recomputes that matrix whenever the
 * frame is set, including again after each layout pass.
 */
package com.syvalio.discovery.view;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TopCropImageView  extends AppCompatImageView {

    public TopCropImageView(Context context) {
        super(context);
        super.setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (getDrawable() != null) {
            Matrix matrix = getImageMatrix();
            float scaleFactor, scaleFactorWidth, scaleFactorHeight;
            scaleFactorWidth = (float) getWidth() / (float) getDrawable().getIntrinsicWidth();
            scaleFactorHeight = (float) getHeight() / (float) getDrawable().getIntrinsicHeight();
            // The larger factor makes the image cover both sides: a 300x200 view with a 100x100
            // drawable gives factors 3 and 2, so it scales by 3 to 300x300 and the bottom 100 px
            // are cut off.
            scaleFactor = Math.max(scaleFactorHeight, scaleFactorWidth);
            matrix.setScale(scaleFactor, scaleFactor, 0, 0);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getScaleType() == ScaleType.MATRIX) {
            setFrame(left, top, right, bottom);
        }
    }
}
