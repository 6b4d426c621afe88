/*
 * Fills its area with tiles of one drawable and scrolls them sideways without end. Four image
 * views are added at construction; each layout pass sizes tiles to the view height, adds tiles
 * until the grid covers the width plus a spare, positions them, and restarts an animator on
 * scrollX that moves one tile width and repeats. Since the tiles are identical, restarting each
 * cycle looks continuous.
 */
package com.syvalio.discovery.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.syvalio.discovery.R;

/**
 * 水平循环滚动的图片
 */

public class PanningImageView extends ViewGroup {
    private final ObjectAnimator animator;

    /**
     * Pan speed in pixels per second, read from a dimension resource; it divides the scroll
     * distance to give the cycle duration.
     */
    private final int panSpeed;

    /**
     * Creates a new panning image view.
     * @param context the context to inflate our views
     * @param attrs the tag attributes
     * @param defStyle the defined style to inflate
     */
    public PanningImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        animator = ObjectAnimator.ofInt(this, "scrollX", 0);
        panSpeed = getResources().getDimensionPixelSize(R.dimen.pan_speed);
        animator.setInterpolator(new LinearInterpolator());
        for (int i = 0; i < 4; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(R.drawable.astronaut);
            addView(imageView);
        }
    }

    /**
     * Creates a new panning image view.
     * @param context the context to inflate our views
     * @param attrs the tag attributes
     */
    public PanningImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only exact sizes are accepted; an AT_MOST or UNSPECIFIED spec in either direction
        // throws.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("PanningImageView needs to be updated to support the MeasureSpec modes");
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        int width = r - l;
        int height = b - t;

        // Tile width keeps the drawable's aspect ratio at full view height, e.g. height 300 and a
        // 400x200 drawable give 600; child 0 must hold a drawable with nonzero intrinsic height.
        int imgWidth = height * getFirstImageView().getDrawable().getIntrinsicWidth()
                / getFirstImageView().getDrawable().getIntrinsicHeight();
        // rows counts tiles across, enough to cover the width plus one to scroll in, e.g. width
        // 1000 with 600 px tiles gives 1+2 = 3, width 1200 gives 2+1 = 3.
        int rows = (width % imgWidth == 0) ? width / imgWidth + 1 : width / imgWidth + 2;
        // For any nonzero height this evaluates to 2, so the grid is two tiles tall.
        int columns = (height % height == 0) ? height / height + 1 : height / height + 2;

        int childCount = rows * columns;
        // addViewInLayout adds tiles without requesting another layout during this pass.
        while(getChildCount() < childCount) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(R.drawable.astronaut);
            addViewInLayout(imageView, getChildCount(), generateDefaultLayoutParams(), true);
        }
        for (int col = 0;col < rows; col++) {
            for (int row = 0;row < columns; row++) {
                View child = getChildAt(col * columns + row);
                child.layout(col * imgWidth, row * height, (col+1)*imgWidth, (row+1)*height);
            }
        }
        int childWidth = getChildAt(0).getWidth();
        // A single value makes the animation run from the current scrollX to one tile width, e.g.
        // 600 px at a pan speed of 100 gives 6000 ms per cycle.
        animator.setIntValues(childWidth);
        animator.setDuration((childWidth * 1000) / panSpeed);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pan repeats forever and holds this view, so it ends when the view leaves its window.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    private ImageView getFirstImageView() {
        return (ImageView)getChildAt(0);
    }
}
