/*
 * Gates both ViewPager touch paths on one flag. With paging off, onInterceptTouchEvent returns
 * false so child views get the gestures, and onTouchEvent returns false so the pager ignores any
 * drag that reaches it.
 */
package com.syvalio.discovery.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by swipe can be turned off. While it is off, touches pass to the pages
 * and the current page stays; setCurrentItem still works.
 */
public class ControllableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public ControllableViewPager(Context context) {
        super(context);
    }

    public ControllableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits, so the superclass never sees the event while paging is off.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
