/*
 * Deferred setup for a horizontally scrolling page frame, run as a Runnable. It gives the group a
 * GestureDetector built from the reader's ReaderGestureListener for this page. If asked, it then
 * copies the source's scroll into the view's saved fields and registers a layout listener that
 * applies them on the next layout. group must be a NoisyHorizontalScrollView, because run casts it
 * without checking.
 */
package com.syvalio.discovery.activity.reader;

import android.view.GestureDetector;
import android.view.ViewGroup;

import com.syvalio.discovery.activity.reader.view.NoisyHorizontalScrollView;
import com.syvalio.discovery.activity.reader.view.HorizontalScrollRestoringLayoutListener;
import com.syvalio.discovery.content.manager.ContentHandle;

/**
 * Horizontal counterpart of the vertical restore runnable. It attaches the reader gesture listener
 * and carries over the source's scroll position, with scrollOffset added to X instead of Y.
 */
public class HorizontalScrollSetup implements Runnable {
    final StandardPageAssembler assembler;
    final ViewGroup group;
    final ContentHandle handle;
    /**
     * When false, run only attaches the gesture listener.
     */
    final boolean restoreScroll;
    final ViewGroup source;
    final int scrollOffset;

    public HorizontalScrollSetup(StandardPageAssembler assembler, ViewGroup group, ContentHandle handle, boolean restoreScroll, ViewGroup source, int scrollOffset) {
        this.assembler = assembler;
        this.group = group;
        this.handle = handle;
        this.restoreScroll = restoreScroll;
        this.source = source;
        this.scrollOffset = scrollOffset;
    }

    @Override
    public void run() {
        GestureDetector bgDetector = new GestureDetector(assembler.reader,
                new NIMReaderContentFragment.ReaderGestureListener(assembler.reader, assembler.pageController, group, handle.pageIndex));
        ((NoisyHorizontalScrollView) group).setGestureListener(bgDetector);
        if (restoreScroll) {
            NoisyHorizontalScrollView sv = (NoisyHorizontalScrollView) group;
            // Example: a source scrollX of 500 with an offset of -20 gives a target of 480.
            int saveScrollX = source.getScrollX() + scrollOffset;
            // Y is carried over unchanged; only X takes the offset.
            int saveScrollY = source.getScrollY();
            // -1 marks an axis with nothing to restore. A layout listener is registered only when
            // one of the axes differs.
            sv.savedScrollX = -1;
            sv.savedScrollY = -1;
            // Example: with the view already at X 480 and Y 0, a target of (480, 200) saves only
            // Y, and the listener keeps the current X.
            if ((sv.getScrollX() != saveScrollX) || (sv.getScrollY() != saveScrollY)) {
                if (sv.getScrollX() != saveScrollX) {
                    sv.savedScrollX = saveScrollX;
                }
                if (sv.getScrollY() != saveScrollY) {
                    sv.savedScrollY = saveScrollY;
                }
                // The view's existing layout listener is reused, so repeated runs do not create
                // new instances.
                if (sv.layoutListener == null) {
                    sv.layoutListener = new HorizontalScrollRestoringLayoutListener(sv);
                }
                // The listener removes itself on its first layout, so each registration applies
                // the saved values once.
                sv.getViewTreeObserver().addOnGlobalLayoutListener(sv.layoutListener);
            }
        }
    }
}
