/*
 * Global-layout listener that applies a NoisyScrollView's saved scroll position once, after layout
 * has given the content its size.
 */
package com.syvalio.discovery.activity.reader.view;

import android.view.ViewTreeObserver;

/**
 * Once the scroll view has been laid out, scrolls it to its saved position (an axis at -1 keeps
 * its current scroll) and stops listening.
 */
public class ScrollRestoringLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final NoisyScrollView scrollView;

    public ScrollRestoringLayoutListener(NoisyScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public void onGlobalLayout() {
        // The listener removes itself first, so the restore runs on the first layout pass only.
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Example: a saved position of (-1, 250) with a current x scroll of 0 scrolls to (0, 250).
        int x = scrollView.savedScrollX == -1 ? scrollView.getScrollX() : scrollView.savedScrollX;
        int y = scrollView.savedScrollY == -1 ? scrollView.getScrollY() : scrollView.savedScrollY;
        scrollView.scrollTo(x, y);
    }
}
