/*
 * A TextView that can draw an 8-pixel half-circle nub, tinted with the reading_chrome colour and
 * centred vertically on its left edge, its right edge, or both. The adapter sets leftArcVisible
 * and rightArcVisible for each position. onDraw paints the text first, then the nubs on top.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.syvalio.discovery.R;

/**
 * Section wheel text label that can draw small half-circle nubs on its left
 * and right edges.
 */
public class SectionWheelLabel extends AppCompatTextView {

    boolean leftArcVisible = false;
    boolean rightArcVisible = false;
    private ShapeDrawable leftArc;
    private ShapeDrawable rightArc;

    public SectionWheelLabel(Context context) {
        super(context);
        initArcs();
    }

    public SectionWheelLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initArcs();
    }

    public SectionWheelLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initArcs();
    }

    /**
     * All three constructors call this, so both drawables exist before the first onDraw.
     */
    private void initArcs() {
        // Canvas angles run clockwise from three o'clock. 270 sweeping 180 is the right half of
        // the oval, used on the left edge; 90 sweeping 180 is the left half, used on the right
        // edge. Each edge therefore shows the half that lies inside the view.
        leftArc = new ShapeDrawable(new ArcShape(270, 180));
        rightArc = new ShapeDrawable(new ArcShape(90, 180));
        int color = getResources().getColor(R.color.reading_chrome);
        leftArc.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        rightArc.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int yCenter = getHeight() / 2;
        if (leftArcVisible) {
            // Example: for a height of 40, yCenter is 20 and the oval box is (-4,16)-(4,24). Only
            // the half from x 0 to 4 falls inside the view.
            leftArc.setBounds(-4, yCenter - 4, 4, yCenter + 4);
            leftArc.draw(canvas);

        }
        if (rightArcVisible) {
            rightArc.setBounds(getWidth() - 4, yCenter - 4, getWidth() + 4, yCenter + 4);
            rightArc.draw(canvas);
        }
    }
}
