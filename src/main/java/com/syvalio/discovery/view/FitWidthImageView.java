/*
 * Scales its drawable uniformly from the top-left so the image width matches the view width, and
 * the height follows from that scale. The matrix scale type is set in every constructor. The scale
 * is recomputed in setFrame and again after each layout.
 */
package com.syvalio.discovery.view;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class FitWidthImageView extends AppCompatImageView {
    public FitWidthImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public FitWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public FitWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        if (getDrawable() != null) {
            Matrix matrix = getImageMatrix();
            // Example: a 1080 px wide view and a 540 px wide drawable give a scale of 2.0.
            // getWidth still returns the old width here, because super.setFrame has not yet
            // applied the new bounds.
            float scale = (float) getWidth() / (float)  getDrawable().getIntrinsicWidth();
            matrix.setScale(scale, scale, 0, 0);
            setImageMatrix(matrix);
        }

        return super.setFrame(l, t, r, b);
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout( changed, left, top, right, bottom );
		// Runs setFrame again once the new bounds are in place, so the scale uses the final width.
		if (getScaleType() == ScaleType.MATRIX) {
			setFrame( left, top, right, bottom );
		}
	}

}
