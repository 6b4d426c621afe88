/*
 * Snaps a vertically scrolling, zoomable list to a page after a fling, but only while the list is
 * not zoomed in. The constructor hands the controller, layout and page index to the parent reader
 * listener, and keeps the layout, the snap margin and a fixed snap duration. onFling measures
 * vertical travel between the two touch events, classifies the gesture as an upward or downward
 * fling, and asks the layout to scroll to its last or first visible position. It returns true only
 * when a snap was started.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.view.MotionEvent;

import com.syvalio.discovery.activity.reader.NIMReaderContentFragment;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.content.model.PageIndex;

import timber.log.Timber;

public class ZoomableSnapGestureListener extends NIMReaderContentFragment.ReaderGestureListener {

  private final ZoomableListLayout     listLayout;
  private final int                    snapMargin;
  private final int                    snapDuration;

  public ZoomableSnapGestureListener(final Context context,
                                     final PageController pageController,
                                     final ZoomableListLayout listLayout,
                                     final int snapMargin,
                                     final PageIndex pageIndex) {
    super(context,pageController,listLayout,pageIndex);

    this.listLayout = listLayout;
    this.snapMargin = snapMargin;
    // Fixed at 300 for every instance; the constructor takes no duration argument.
    this.snapDuration = 300;
  }


  @Override
  public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                         final float velocityY) {
    // When the page is zoomed in don't process flings
    if (listLayout.getScaleFactor() > 1) {
      return false;
    }

    try {
      // diffY ends up as e1.y minus e2.y, for example 800 - 200 = 600; with both events null it
      // stays 0 and fails the distance test, so no snap happens.
      float diffY = 0;
      if (e1 != null) {
        diffY = e1.getY();
      }
      if (e2 != null) {
        diffY = diffY - e2.getY();
      }
      // A fling needs enough speed and distance; its direction comes from the vertical velocity
      final boolean flingUp =
          !(Math.abs(velocityY) < 500) && Math.abs(diffY) > 50 && velocityY < 0;
      final boolean flingDown =
          !(Math.abs(velocityY) < 500) && Math.abs(diffY) > 50 && velocityY > 0;
      // Example: velocityY = -1200 and diffY = 600 gives flingUp, and the list snaps to the last
      // visible position; velocityY = -400 fails the speed test, so the method falls through to
      // false.
      if (flingUp) {
          final int previousItem = listLayout.getLastVisiblePosition();
          listLayout.scrollToPage(previousItem, snapMargin, snapDuration);
          return true;
      } else if (flingDown) {
          final int previousItem = listLayout.getFirstVisiblePosition();
          listLayout.scrollToPage(previousItem, snapMargin, snapDuration);
          return true;
      }
    } catch (final Exception e) {
      // Any exception is logged at debug level with both events, and the method then returns false
      // as if no fling was handled.
      Timber.d(e, "Error processing the fling event: %s :: %s", e1, e2);
    }

    return false;
  }
}
