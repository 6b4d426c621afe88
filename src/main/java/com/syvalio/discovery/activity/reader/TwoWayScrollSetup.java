/*
 * Deferred setup, run as a Runnable, that builds a TwoWayScrollTouchListener for the page and
 * hands it to the group. The group must be a TwoWayScrollView, because run casts it. Nothing is
 * kept after run; the listener carries all the state.
 */
package com.syvalio.discovery.activity.reader;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvalio.discovery.activity.reader.view.TwoWayScrollTouchListener;
import com.syvalio.discovery.activity.reader.view.TwoWayScrollView;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.model.ScrollableInteractiveFrame;

/**
 * Wires two-way scrolling for a scrollable frame. The scroll extents come from the source bounds
 * scaled by scale, and the enabled axes come from the frame's horizontal and vertical flags.
 */
public class TwoWayScrollSetup implements Runnable {
    final StandardPageAssembler assembler;
    final ViewGroup group;
    final RelativeLayout layout;
    final ContentHandle handle;
    final Rect sourceBounds;
    /**
     * Multiplies the source size to give the on-screen scroll extent.
     */
    final  float scale;
    final ScrollableInteractiveFrame frame;
    public TwoWayScrollSetup(StandardPageAssembler assembler, ViewGroup group, RelativeLayout layout, ContentHandle handle, Rect sourceBounds, float scale, ScrollableInteractiveFrame frame) {
        this.assembler = assembler;
        this.group = group;
        this.layout = layout;
        this.handle = handle;
        this.sourceBounds = sourceBounds;
        this.scale = scale;
        this.frame = frame;
    }

    @Override
    public void run() {
        TwoWayScrollTouchListener gestureListener = new TwoWayScrollTouchListener(assembler.reader, group, layout, assembler.pageController, handle.pageIndex);
        // Example: 400x300 source bounds at scale 1.5 give extents of 600 by 450.
        Rect bounds = new Rect(0, 0, Math.round(this.sourceBounds.width() * scale), Math.round(this.sourceBounds.height() * scale));
        gestureListener.extraHeight = bounds.height();
        gestureListener.extraWidth = bounds.width();
        // The frame flags pass through unchanged, and both extents are set whatever the flags say.
        gestureListener.horizontalScrollEnabled = frame.horizontal;
        gestureListener.verticalScrollEnabled = frame.vertical;
        ((TwoWayScrollView) group).setTwoWayScrollTouchListener(gestureListener);
    }
}
