/*
 * Deferred setup for a vertically scrolling page frame, queued as a Runnable. It builds a
 * GestureDetector around the reader's ReaderGestureListener for this page index. When
 * restoreScroll is set, it stores the target position in the view's saved fields and registers a
 * layout listener that scrolls there after the next layout. The cast means group must be a
 * NoisyScrollView.
 */
package com.syvalio.discovery.activity.reader;

import android.view.GestureDetector;
import android.view.ViewGroup;

import com.syvalio.discovery.activity.reader.view.NoisyScrollView;
import com.syvalio.discovery.activity.reader.view.ScrollRestoringLayoutListener;
import com.syvalio.discovery.content.manager.ContentHandle;

/**
 * Runs with a NoisyScrollView group. It attaches the reader gesture listener and can carry over
 * the source's scroll position, adding scrollOffset to Y.
 */
public class VerticalScrollSetup implements Runnable {
    final StandardPageAssembler assembler;
    final ViewGroup group;
    final ContentHandle handle;
    final boolean restoreScroll;
    final ViewGroup source;
    /**
     * May be negative; it is added straight to the source's scrollY.
     */
    final  int scrollOffset;

    public VerticalScrollSetup(StandardPageAssembler assembler, ViewGroup group, ContentHandle handle, boolean restoreScroll, ViewGroup source, int scrollOffset) {
        this.assembler = assembler;
        this.group = group;
        this.handle = handle;
        this.restoreScroll = restoreScroll;
        this.source = source;
        this.scrollOffset=scrollOffset;
    }

    @Override
    public void run() {
        GestureDetector bgDetector = new GestureDetector(assembler.reader,
                new NIMReaderContentFragment.ReaderGestureListener(assembler.reader, assembler.pageController, group, handle.pageIndex));
        ((NoisyScrollView) group).setGestureListener(bgDetector);
        if (restoreScroll) {
            NoisyScrollView sv = (NoisyScrollView) group;
            // X is copied as is; only Y takes the offset.
            int saveScrollX = source.getScrollX();
            // Example: a source scrollY of 300 with an offset of 40 gives a target of 340.
            int saveScrollY = source.getScrollY() + scrollOffset;

            // -1 marks an axis with nothing to restore. A layout listener is registered only when
            // one of the axes differs.
            sv.savedScrollX = -1;
            sv.savedScrollY = -1;
            // Example: a view already at (0, 340) against a target of (0, 340) registers nothing,
            // and both saved fields stay -1.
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
                    sv.layoutListener = new ScrollRestoringLayoutListener(sv);
                }
                // The listener removes itself on its first layout, so each registration restores
                // once.
                sv.getViewTreeObserver().addOnGlobalLayoutListener(sv.layoutListener);
            }
        }
    }
}
