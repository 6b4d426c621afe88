/*
 * A ViewPager with the two standard constructors and an allowRotation flag that starts false and
 * changes only through setAllowRotation.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SlideDisplayableViewPager extends ViewPager {

    private boolean allowRotation = false;

    public SlideDisplayableViewPager(Context context) {
        super(context);
    }

    public SlideDisplayableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setAllowRotation(boolean allowRotation) {
        this.allowRotation = allowRotation;
    }
}
